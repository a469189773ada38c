"""Stand-in for the WAP billing service at wap.billing.example (a billing service: it takes no
payment and answers "not a member") and for the T-Square server's wap_charging.php, which records a
package bought through it.

validatemember.ashx answers status_code 400 (a subscribed member) only for the device (X_IMEI
header) that a test has set subscribed: /_standin/set?wap_subscribed=<imei>[&wap_sv_id=<sv_id>]
(sv_id 5 day, 1 week, 2 month, 3 three months; week when not given). wap_charging.php answers "1"
with the new expiry only for a package that such a validation gave that device, otherwise "0"."""
import hashlib, time
from xml.sax.saxutils import escape

import standin

WAP = "wap.billing.example/cgicenter/subscription/"
PAYMENT_URL = "http://" + WAP + "payment.ashx?ach_sta_id=30&pj_id=1&sv_id=%s&language=%s"
# sv_id: service name (its price tells the app the package), T-Square package code, days
SERVICES = {
    "5": ("T-Square traffic 1 day 5 THB", "16", 1),
    "1": ("T-Square traffic 1 week 10 THB", "13", 7),
    "2": ("T-Square traffic 1 month 30 THB", "14", 30),
    "3": ("T-Square traffic 3 months 60 THB", "15", 90),
}
VALIDATED = {}  # imei -> (productkey, package code, expire date) of its last subscribed validation
CHARGED = {}    # imei -> (package code, expire date) recorded by wap_charging.php


def xml(root, *fields):
    items = "".join("<%s>%s</%s>" % (k, escape(v), k) for k, v in fields)
    return 200, "text/xml; charset=utf-8", '<?xml version="1.0" encoding="utf-8"?><%s>%s</%s>' % (root, items, root)


def payment(req):
    name = SERVICES.get(req.arg("sv_id"), ("Unknown service",))[0]
    page = ("<html><body><h3>%s</h3><p>Stand-in payment page: no payment is taken here.</p>"
            "<p>Press Back to return to T-Square.</p></body></html>") % escape(name)
    return 200, "text/html; charset=utf-8", page


def validatemember(req):
    imei = req.headers.get("X_IMEI") or ""
    if not imei or standin.STATE.get("wap_subscribed") != imei:
        return xml("validate", ("status_code", "404"), ("sv_name", ""), ("productkey", ""), ("expire_date", ""))
    sv_id = standin.STATE.get("wap_sv_id") or "1"
    name, code, days = SERVICES[sv_id]
    key = hashlib.sha1((imei + sv_id).encode()).hexdigest()[:16]
    expire = time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(time.time() + days * 86400))
    VALIDATED[imei] = (key, code, expire)
    return xml("validate", ("status_code", "400"), ("sv_name", name), ("productkey", key), ("expire_date", expire))


def service_list(req):
    items = "".join("<service><service_name>%s</service_name><service_url>%s</service_url></service>"
                    % (escape(name), escape(PAYMENT_URL % (sv_id, req.arg("language"))))
                    for sv_id, (name, code, days) in SERVICES.items())
    return 200, "text/xml; charset=utf-8", '<?xml version="1.0" encoding="utf-8"?><service_list>%s</service_list>' % items


def wap_charging(req):
    imei = req.arg("imei")
    found = VALIDATED.get(imei)
    if not found or found[:2] != (req.arg("productkey"), req.arg("sv_code")):
        return {"result": "0", "detail": "No subscription for this device"}
    CHARGED[imei] = found[1:]
    return {"result": "1", "detail": found[2]}


ROUTES = {
    WAP + "payment.ashx": payment,
    WAP + "validatemember.ashx": validatemember,
    WAP + "list_service.ashx": service_list,
    "app.tsquare.example/imobile-api/wap_charging.php": wap_charging,
}
