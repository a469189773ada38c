"""Stand-in for the T-Square taxi service (the app's own server, app.tsquare.example/imobile-api/):
a small table of taxis (stubs/data/taxis.json) that drive back and forth along their routes from the
server's start, with meter, GPS and group flags; switches meter_<id>=0|1 and gps_<id>=0|1 change a
taxi's flags, tracking_limit=N the number of polls (Map polls every 15 s) a tracking may last (empty: the
table's). find_taxi's radius is in km. Answers are computed from the table, the time and the request."""
import math
import time
import standin

API = "app.tsquare.example/imobile-api/"
START = time.time()


def km(a, b):
    la1, lo1, la2, lo2 = map(math.radians, (a[0], a[1], b[0], b[1]))
    h = math.sin((la2 - la1) / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin((lo2 - lo1) / 2) ** 2
    return 6371 * 2 * math.asin(math.sqrt(h))


def position(taxi):
    route = taxi["route"]
    legs = [km(route[i], route[i + 1]) for i in range(len(route) - 1)]
    length = sum(legs)
    done = (time.time() - START) / 3600 * taxi["speed_kmh"] % (2 * length)
    if done > length:  # on the way back
        done = 2 * length - done
    for i, leg in enumerate(legs):
        if done <= leg or i == len(legs) - 1:
            f = min(done / leg, 1) if leg else 0
            return [route[i][k] + (route[i + 1][k] - route[i][k]) * f for k in (0, 1)]
        done -= leg


def flag(taxi, name):
    return standin.STATE.get(name + "_" + taxi["id"], str(taxi[name]))


def taxis():
    return standin.data("taxis.json")


def taxi_data(req):
    found = [t for t in taxis()["taxis"] if t["id"] == req.arg("taxi_id")]
    if not found:
        return {"group": "0", "location": "0,0", "meter": "0", "limit": "0", "distance": "0", "gps": "0"}
    taxi, here = found[0], position(found[0])
    near = km(here, (float(req.arg("lat", "0")), float(req.arg("lon", "0")))) <= taxis()["distance_limit_km"]
    limit = standin.STATE.get("tracking_limit") or str(taxis()["tracking_limit"])
    return {"group": str(taxi["group"]), "location": "%.6f,%.6f" % tuple(here), "meter": flag(taxi, "meter"),
            "limit": limit, "distance": "1" if near else "0", "gps": flag(taxi, "gps")}


def find_taxi(req):
    point, radius = (float(req.arg("lat")), float(req.arg("lon"))), float(req.arg("radius", "20"))
    near = [position(t) for t in taxis()["taxis"] if flag(t, "gps") == "1"]
    return {"Taxis": [{"lat": p[0], "lng": p[1]} for p in near if km(p, point) <= radius]}


def list_taxi(req):
    typed = req.arg("taxi_id").strip().upper()
    return {"Taxis": [t["id"] for t in taxis()["taxis"] if typed and typed in t["id"].upper()]}


ROUTES = {API + "taxi_data.php": taxi_data, API + "find_taxi.php": find_taxi, API + "list_taxi.php": list_taxi}
