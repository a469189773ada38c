"""Stand-in for the T-Square server's push message list (app.tsquare.example/imobile-api/messages.php):
the messages kept in stubs/data/messages.json, newest first. Switch messages=down (StandIn.set) makes
the server answer 503 Service Unavailable, as an unreachable server would fail the call."""
import standin


def messages(req):
    if standin.STATE.get("messages") == "down":
        return (503, "text/plain", "service unavailable")
    found = sorted(standin.data("messages.json"), key=lambda m: m["date"], reverse=True)
    return {"Messages": [{"date": m["date"], "payload": m["payload"]} for m in found]}


ROUTES = {"app.tsquare.example/imobile-api/messages.php": messages}
