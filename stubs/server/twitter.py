"""Stand-in for Twitter's API host api.twitter.com (a sign-in service, so plain): OAuth 1.0a
request token, the authorise page (a fixed test account allows at once), access token, and the user
timeline of a screen name from stubs/data/tweets.json. Signatures are not checked; tokens are."""
import html, secrets, urllib.parse
import standin

HOST = "api.twitter.com"
# The fixed test account every sign-in ends with, and its access token.
ACCOUNT = {"user_id": "1000001", "screen_name": "tsquare_tester"}
ACCESS_TOKEN, ACCESS_SECRET = "1000001-standinAccessToken", "standinAccessSecret"
REQUEST_TOKENS = {}  # request token -> {"callback", "verifier"}


def oauth(req):
    """The oauth_* parameters of the Authorization header and of the form body."""
    params = dict(req.query)
    header = req.headers.get("Authorization") or ""
    if header.startswith("OAuth "):
        for part in header[6:].split(","):
            name, _, value = part.strip().partition("=")
            params[name] = urllib.parse.unquote(value.strip('"'))
    return params


def form(body):
    return (200, "text/html; charset=utf-8", urllib.parse.urlencode(body))


def unauthorised(code, message):
    return (401, "application/json; charset=utf-8", '{"errors":[{"code":%d,"message":"%s"}]}' % (code, message))


def request_token(req):
    p = oauth(req)
    if not p.get("oauth_consumer_key") or not p.get("oauth_callback"):
        return unauthorised(32, "Could not authenticate you.")
    token = secrets.token_hex(12)
    REQUEST_TOKENS[token] = {"callback": p["oauth_callback"], "verifier": secrets.token_hex(8)}
    return form({"oauth_token": token, "oauth_token_secret": secrets.token_hex(16), "oauth_callback_confirmed": "true"})


def authorize(req):
    token = REQUEST_TOKENS.get(req.arg("oauth_token"))
    if token is None:
        return (403, "text/html; charset=utf-8", "<html><body>This page is no longer valid.</body></html>")
    back = token["callback"] + ("&" if "?" in token["callback"] else "?") + urllib.parse.urlencode(
        {"oauth_token": req.arg("oauth_token"), "oauth_verifier": token["verifier"]})
    return (200, "text/html; charset=utf-8", '<html><body><p>Signed in as @%s</p><a id="allow" href="%s">Authorize app</a>'
            '</body></html>' % (ACCOUNT["screen_name"], html.escape(back)))


def access_token(req):
    p = oauth(req)
    token = REQUEST_TOKENS.pop(p.get("oauth_token"), None)
    if token is None or p.get("oauth_verifier") != token["verifier"]:
        return unauthorised(89, "Invalid or expired token.")
    return form(dict(ACCOUNT, oauth_token=ACCESS_TOKEN, oauth_token_secret=ACCESS_SECRET))


def user_timeline(req):
    if oauth(req).get("oauth_token") != ACCESS_TOKEN:
        return unauthorised(89, "Invalid or expired token.")
    data = standin.data("tweets.json")
    name = req.arg("screen_name").lower()
    user = next((u for u in data["users"] if u["screen_name"].lower() == name), None)
    if user is None:
        return (404, "application/json; charset=utf-8", '{"errors":[{"code":34,"message":"Sorry, that page does not exist."}]}')
    tweets = sorted((t for t in data["tweets"] if t["screen_name"] == user["screen_name"]), key=lambda t: -t["id"])
    text = "full_text" if req.arg("tweet_mode") == "extended" else "text"
    return [{"id": t["id"], "id_str": str(t["id"]), "created_at": t["created_at"], text: t["text"], "user": user}
            for t in tweets[:int(req.arg("count", "20") or 20)]]


ROUTES = {
    HOST + "/oauth/request_token": request_token,
    HOST + "/oauth/authorize": authorize,
    HOST + "/oauth/access_token": access_token,
    HOST + "/1.1/statuses/user_timeline.json": user_timeline,
}
