"""Stand-in for the T-Square server's API at app.tsquare.example/imobile-api/ (the app's own
server): identification (a licence check: it always refuses), agreement and access log (recorded,
see /_standin/requests) and server time."""
import time

API = "app.tsquare.example/imobile-api/"


def identification(req):
    # Licence check: the stand-in never grants a permit.
    return {"permit": "0", "status": "0", "expire_date": time.strftime("%Y-%m-%d %H:%M:%S"), "package": "Free"}


def recorded(req):
    return {"result": "1"}


def timestamp(req):
    return {"timestamp": time.strftime("%Y-%m-%d %H:%M:%S")}


ROUTES = {
    API + "identification.php": identification,
    API + "agreement.php": recorded,
    API + "access_log.php": recorded,
    API + "timestamp.php": timestamp,
}
