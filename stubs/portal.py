#!/usr/bin/env python3
# Small working replacement for the school's parents-portal server (which can't be had),
# used by the app's runs and tests. Python 3 standard library only. It loads
# stubs/portal-data.json, checks passwords, filters by account and child, and keeps what
# is sent in memory for the life of the process.
# Start: python3 stubs/portal.py [--port N]   (default 8765, or env PORTAL_PORT)
import copy, datetime, html, json, mimetypes, os, re, secrets, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
FILES = os.path.join(HERE, "files")
MONTHS = "Jan Feb Mar Apr May Jun Jul Aug Sep Oct Nov Dec".split()
PARENT_KEYS = ("Name CnicNo MaritalStatus Phone Mobile Email StreetAddress TownCity PostalCode "
               "Qualification Occupation Company Department Designation").split()
PARENT_BLANK = dict(dict.fromkeys(PARENT_KEYS, ""), RevisionRequest="N")
EMERGENCY_KEYS = "ContactName Relation Phone Mobile StreetAddress TownCity".split()
RECORDS = {"homework": "Homework", "billing": "Vouchers", "timetable": "Timetable",
           "attendance": "Attendance", "exams": "Exams", "documents": "Documents",
           "comments": "Comments"}
LOCK = threading.Lock()

class Err(Exception):  # answered as {"Status": "ERROR", "Message": ...}
    pass

def fmt_date(d):
    return "%02d-%s-%04d" % (d.day, MONTHS[d.month - 1], d.year)

def render_date(v):
    """'today', 'today-N' or 'today+N' -> dd-MMM-yyyy; anything else unchanged."""
    m = re.fullmatch(r"today(?:([+-])(\d+))?", v or "")
    if not m:
        return v
    days = int(m.group(2) or 0) * (-1 if m.group(1) == "-" else 1)
    return fmt_date(datetime.date.today() + datetime.timedelta(days=days))

def with_dates(items):
    return [dict(i, Date=render_date(i["Date"])) if "Date" in i else dict(i) for i in items]

def ymd(v):
    if not re.fullmatch(r"\d{4}-\d{2}-\d{2}", v or ""):
        raise Err("Date must be in yyyy-MM-dd format")
    try:
        return datetime.date.fromisoformat(v)
    except ValueError:
        raise Err("Invalid date: " + v)

def new_password():
    return "%06d" % secrets.randbelow(1000000)

# ---------------------------------------------------------------- data
with open(os.path.join(HERE, "portal-data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
ACCOUNTS = {a["AccountId"]: a for a in DATA["Accounts"]}
USERS = {a["Username"]: a for a in DATA["Accounts"]}
for a in DATA["Accounts"]:
    a.setdefault("TokenId", "")
    for c in a["Children"]:  # family info is given once per account, each child gets its own copy
        for key, blank in (("FatherInfo", PARENT_BLANK), ("MotherInfo", PARENT_BLANK),
                           ("EmergencyInfo", dict.fromkeys(EMERGENCY_KEYS, ""))):
            c[key] = copy.deepcopy(a.get(key) or blank)
SCHOOL_IDS = {s["id"] for s in DATA["Schools"]}
CLASS_IDS = {c["id"] for c in DATA["Classes"]}
REASON_IDS = {r["id"] for r in DATA["Reasons"]}
TYPES = {t["Id"]: t["Type"] for t in DATA["ComplaintTypes"]}
COMPLAINTS = [dict(c, Date=render_date(c["Date"])) for c in DATA["Complaints"]]
STORE = {"profile": [], "parents": [], "inquiries": [], "withdrawals": [], "leaves": []}

def account(p):
    a = ACCOUNTS.get(p.get("AccountId", ""))
    if not a or not a["SetUp"]:
        raise Err("Invalid Account")
    return a

def child(a, sid):
    for c in a["Children"]:
        if c["Id"] == sid:
            return c
    raise Err("Invalid Student")

def student_obj(c):
    return copy.deepcopy({k: v for k, v in c.items() if k != "Records"})

def children_ids(a, raw):
    ids = [s.strip() for s in (raw or "").split(",") if s.strip() and s.strip() != "0"]
    if not ids:
        raise Err("Please select at least one student")
    for sid in ids:
        child(a, sid)
    return ids

def required(p, name, label=None):
    v = p.get(name, "").strip()
    if not v:
        raise Err("Please enter " + (label or name))
    return v

# ---------------------------------------------------------------- endpoints
API = {}

def api(name):
    def deco(fn):
        API[name] = fn
        return fn
    return deco

@api("version")
def version(p, host):
    return {"Version": DATA["Version"], "Code": DATA["Code"]}

@api("login")
def login(p, host):
    a = USERS.get(p.get("Username", "").strip())
    if a and not a["SetUp"]:
        raise Err("Account is not set up yet")
    if not a or p.get("Password", "") != a["Password"]:
        raise Err("Invalid Username or Password")
    with LOCK:
        a["TokenId"] = p.get("TokenId", "")
    out = {"Message": "Login successful", "Username": a["Username"], "Type": a["Type"],
           "AccountId": a["AccountId"], "Blog": host + "/blog.php", "Events": host + "/events.php",
           "Announcements": a["Announcements"], "Students": [student_obj(c) for c in a["Children"]]}
    if a.get("Popup"):
        pp = a["Popup"]
        out["Popup"] = {"Picture": host + pp["Picture"], "Link": host + pp["Link"], "Details": pp["Details"]}
    return out

@api("students")
def students(p, host):
    a = account(p)
    return {"Announcements": a["Announcements"], "Students": [student_obj(c) for c in a["Children"]]}

def record_list(key):  # homework.php, billing.php, ...: one child's own records
    def handler(p, host):
        items = child(account(p), p.get("Student", ""))["Records"].get(key, [])
        if key == "Documents":
            items = [{"Title": d["Title"], "Link": host + "/files/" + quote(d["File"])} for d in items]
        if key == "Homework":  # a Video held as /files/... is served here
            items = [dict(h, Video=host + h["Video"]) if h.get("Video", "").startswith("/") else h for h in items]
        return {key: with_dates(items)}
    return handler

API.update({name: record_list(key) for name, key in RECORDS.items()})

@api("logout")
def logout(p, host):
    a = account(p)
    with LOCK:
        a["TokenId"] = ""
    return {"Message": "You have been logged out"}

@api("change-password")
def change_password(p, host):
    a = account(p)
    if p.get("Password", "") != a["Password"]:
        raise Err("Your current Password is not correct")
    new = p.get("NewPassword", "")
    if len(new) < 5:
        raise Err("The new Password must be at least 5 characters long")
    with LOCK:
        a["Password"] = new
    return {"Message": "Your Password has been changed successfully"}

def send_sms(a, text):  # no SMS gateway here: the message goes to the server's log
    sys.stderr.write("[SMS to %s] %s\n" % (a["Username"], text))

@api("reset-password")
def reset_password(p, host):
    a = USERS.get(p.get("Username", "").strip())
    if not a:
        raise Err("No account found against this Mobile No")
    if not a["SetUp"]:
        raise Err("Account is not set up yet")
    with LOCK:
        a["Password"] = new_password()
    send_sms(a, "Your new Password is " + a["Password"])
    return {"Message": "A new Password has been sent by SMS to " + a["Username"]}

@api("setup-account")
def setup_account(p, host):
    a = USERS.get(p.get("Username", "").strip())
    if not a or p.get("CnicNo", "").replace("-", "").strip() != a["CnicNo"]:
        raise Err("No record found against this Mobile No and CNIC")
    with LOCK:
        if a["SetUp"]:
            raise Err("Your account is already set up, please login")
        a["SetUp"], a["Password"] = True, new_password()
    send_sms(a, "Your Password is " + a["Password"])
    return {"Message": "Your account has been set up, the Password has been sent by SMS to " + a["Username"]}

def revision(p, kind, fields, target):
    a = account(p)
    c = child(a, p.get("Student", ""))
    rec = {"AccountId": a["AccountId"], "Student": c["Id"], "Date": fmt_date(datetime.date.today())}
    rec.update({k: p.get(k, "") for k in fields})
    with LOCK:
        STORE[kind].append(rec)
        c[target]["RevisionRequest"] = "Y"
    return {"Message": "Your revision request has been submitted"}

ADDRESS = "Phone Mobile Email StreetAddress TownCity PostalCode".split()

@api("save-profile-revision")
def save_profile_revision(p, host):
    return revision(p, "profile", ADDRESS, "PersonalInfo")

@api("save-parents-revision")
def save_parents_revision(p, host):
    t = p.get("Type", "")
    if t not in ("F", "M"):
        raise Err("Invalid Type, it must be F or M")
    work = "Occupation Company Department Designation".split()
    return revision(p, "parents", ["Type"] + ADDRESS + work, "FatherInfo" if t == "F" else "MotherInfo")

@api("complaints")
def complaints(p, host):
    ids = {c["Id"] for c in account(p)["Children"]}
    with LOCK:
        mine = [dict(c) for c in COMPLAINTS if c["Student"] in ids]
    return {"Types": [dict(t) for t in DATA["ComplaintTypes"]], "Complaints": mine}

@api("save-complaint")
def save_complaint(p, host):
    c = child(account(p), p.get("Student", ""))
    t = TYPES.get(p.get("Type", ""))
    if not t:
        raise Err("Please select a valid complaint type")
    text = required(p, "Complaint", "your Complaint")
    with LOCK:
        cid = str(max([int(x["Id"]) for x in COMPLAINTS] + [0]) + 1)
        rec = {"Id": cid, "Student": c["Id"], "Type": t, "Complaint": text,
               "Date": fmt_date(datetime.date.today()), "Status": "Pending"}
        COMPLAINTS.append(rec)
    return {"Message": "Your Complaint has been submitted", "Complaint": dict(rec)}

def optional_account(p):
    return account(p) if p.get("AccountId", "") else None

@api("get-inquiry-details")
def get_inquiry_details(p, host):
    a = optional_account(p)
    out = {"Message": "", "InquiryText": DATA["InquiryText"],
           "Schools": copy.deepcopy(DATA["Schools"]), "Classes": copy.deepcopy(DATA["Classes"])}
    if a:
        d, n, u = a["Details"], a["CnicNo"], a["Username"]
        out["Details"] = {"Father": d["Father"], "Address": d["Address"], "Phone": d["Phone"],
                          "Mobile": u[:4] + "-" + u[4:], "CnicNo": "%s-%s-%s" % (n[:5], n[5:12], n[12:]),
                          "School": d["School"]}
    return out

def store(kind, rec):
    with LOCK:
        STORE[kind].append(rec)
        return len(STORE[kind])

@api("save-inquiry-form")
def save_inquiry_form(p, host):
    optional_account(p)
    required(p, "Student", "the Student's name")
    if p.get("School", "") not in SCHOOL_IDS:
        raise Err("Please select a valid School")
    if p.get("Class", "") not in CLASS_IDS:
        raise Err("Please select a valid Class")
    keys = "AccountId Student Gender Father Address PhoneNo MobileNo CnicNo School Class Comments TokenId"
    n = store("inquiries", {k: p.get(k, "") for k in keys.split()})
    return {"Message": "Your inquiry #%d has been received, the school will contact you soon" % n}

def id_names(a):
    return [{"id": c["Id"], "name": c["Name"]} for c in a["Children"]]

@api("get-withdrawal-details")
def get_withdrawal_details(p, host):
    a = account(p)
    return {"Students": id_names(a), "Reasons": copy.deepcopy(DATA["Reasons"])}

@api("save-withdrawal-request")
def save_withdrawal_request(p, host):
    a = account(p)
    ids = children_ids(a, p.get("Students"))
    date = ymd(p.get("Date", ""))
    if p.get("Reason", "") not in REASON_IDS:
        raise Err("Please select a valid Reason")
    details = required(p, "Details")
    n = store("withdrawals", {"AccountId": a["AccountId"], "Students": ids, "Date": date.isoformat(),
                              "Reason": p["Reason"], "Details": details})
    return {"Message": "Your withdrawal request #%d has been submitted" % n}

@api("get-leave-details")
def get_leave_details(p, host):
    return {"Students": id_names(account(p))}

@api("save-leave-application")
def save_leave_application(p, host):
    a = account(p)
    ids = children_ids(a, p.get("Students"))
    d1, d2 = ymd(p.get("DateFrom", "")), ymd(p.get("DateTo", ""))
    if d2 < d1:
        raise Err("DateTo can not be before DateFrom")
    details = required(p, "Details")
    n = store("leaves", {"AccountId": a["AccountId"], "Students": ids, "DateFrom": d1.isoformat(),
                         "DateTo": d2.isoformat(), "Details": details})
    return {"Message": "Your leave application #%d has been submitted" % n}

# ---------------------------------------------------------------- HTTP
def page(title, items, extra):
    rows = "".join("<li><b>%s</b> (%s) - %s</li>" % (html.escape(i["Title"]), render_date(i["Date"]),
                                                     html.escape(i[extra])) for i in items)
    return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>%s</title></head>"
            "<body><h1>%s</h1><ul>%s</ul></body></html>" % (title, title, rows))

class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype):
        data = body.encode("utf-8") if isinstance(body, str) else body
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_json(self, obj, code=200):
        self.send(code, json.dumps(obj), "application/json")

    def handle_any(self, body=""):
        url = urlsplit(self.path)
        path = unquote(url.path)
        host = "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)
        m = re.fullmatch(r"/api/parents/([a-z-]+)\.php", path)
        if m and m.group(1) in API:
            p = {}
            for q in (url.query, body):
                p.update({k: v[0] for k, v in parse_qs(q, keep_blank_values=True).items()})
            try:
                out = {"Status": "OK"}
                out.update(API[m.group(1)](p, host))
            except Err as e:
                out = {"Status": "ERROR", "Message": str(e)}
            return self.send_json(out)
        if self.command == "GET" and path == "/blog.php":
            return self.send(200, page("Blog", DATA["Blog"], "Text"), "text/html; charset=utf-8")
        if self.command == "GET" and path == "/events.php":
            return self.send(200, page("Events", DATA["Events"], "Place"), "text/html; charset=utf-8")
        if self.command == "GET" and path.startswith("/files/"):
            name = path[len("/files/"):]
            full = os.path.join(FILES, name)
            if re.fullmatch(r"[A-Za-z0-9_.-]+", name) and not name.startswith(".") and os.path.isfile(full):
                with open(full, "rb") as f:
                    ctype = mimetypes.guess_type(name)[0] or "application/octet-stream"
                    return self.send(200, f.read(), ctype)
        self.send_json({"Status": "ERROR", "Message": "Unknown request"}, 404)

    def do_GET(self):
        self.handle_any()

    def do_POST(self):
        n = int(self.headers.get("Content-Length") or 0)
        self.handle_any(self.rfile.read(n).decode("utf-8", "replace") if n > 0 else "")

def main():
    args = sys.argv[1:]
    port = int(args[args.index("--port") + 1] if "--port" in args else os.environ.get("PORTAL_PORT") or 8765)
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    sys.stderr.write("Parents portal replacement on http://127.0.0.1:%d/\n" % port)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    server.server_close()

if __name__ == "__main__":
    main()
