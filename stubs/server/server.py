# Stand-in for the maker's servers: one HTTPS server that answers for every host the app calls
# (the JVM hosts file maps them all to this address). Python 3 standard library only; speech
# needs espeak-ng and sox (Debian: espeak-ng sox libsox-fmt-all), prediction the Debian word lists
# under /usr/share/dict (wdanish wamerican wngerman wswedish wnorwegian wdutch).
#
#   python3 stubs/server/server.py --cert CERT.pem --key KEY.pem [--host 127.0.0.1] [--port 443]
#
# Prints "ready" once it listens. State (users, sessions, device hashes, settings) is in memory.
#
# Getting a session in a test, with plain HTTP requests (no UI, no test-only endpoint):
#  1. POST https://login.example/mvid-login/device-login-2.php  (form: username=alice&password=x)
#     -> Set-Cookie: mv_session_id=<S0>; Path=/mvid-login     (any password; "guest" = guest user)
#  2. POST https://signon.vendor.example/device-security/DeviceSecurity/jsonwsp
#     {"type":"jsonwsp/request","version":"1.0","methodname":"registerDevice",
#      "args":{"mv_session_id":"<S0>","hardware_signature":"any"}}  -> result.device_hash = <H>
#  3. GET https://session-api.example/DeviceConnector/<H> with headers RequestDateTime: <ts> and
#     Authorization: "android:" + Base64(HMAC-SHA256("HMAC_KEY_PLACEHOLDER",
#                    "GET" + "https://session-api.example/DeviceConnector/<H>" + <ts>))
#     -> {"SessionId": <S>, "NewDeviceHash": <H2>}   (<H> stays valid too)
#  <S> (and <S0>, and applicationLogin's mv_session_id) is a session_id for every backend and
#  dictionary request. Store <H> as the app's "device_hash" preference to let the app renew itself.
import argparse, array, atexit, base64, bisect, hashlib, heapq, hmac, html, json, os, re, secrets
import shutil, signal, ssl, subprocess, sys, tempfile, threading, traceback, uuid, wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
HMAC_KEY = b"HMAC_KEY_PLACEHOLDER"  # the value of CloudUtil.HMAC_KEY
GUEST_UID = "MV-Login||0EF7BF9A-E497-4643-A1AC-C394A6D3ED27"
SESSION_ERR, DENIED, HASH_REJECTED, BAD_ARG = 10001, 20701, 20705, 20001
DICT_DIR = "/usr/share/dict"

def load(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return json.load(f)

D = load("defaults.json")
PROFILES = {p["profile_id"]: p for p in D["profiles"]}
VOICES = {v["voice_id"].lower(): v for v in D["voices"]}
DICTS = {d["dictID"]: d for d in load("dictionaries.json")["dictionaries"]}
for _d in DICTS.values():  # a search key names one entry: "<dictID>-<position>"
    _d["keys"] = {"%d-%d" % (_d["dictID"], i): w for i, w in enumerate(sorted(_d["entries"]))}

LOCK = threading.RLock()
SESSIONS, HASHES, USERS = {}, {}, {}  # session id -> user, device hash -> user, user -> state
AUDIO = tempfile.mkdtemp(prefix="standin-audio-")
atexit.register(shutil.rmtree, AUDIO, True)

class Fault(Exception):  # malformed request -> {"fault": ...}
    pass

class ArgError(Exception):  # bad argument -> res_code BAD_ARG
    pass

# ---------------------------------------------------------------- users, sessions, settings
def user_state(user):
    with LOCK:
        return USERS.setdefault(user, {"current": D["default_profile_id"], "settings": {}})

def new_session(user):
    sid = secrets.token_hex(16)
    with LOCK:
        SESSIONS[sid] = user
    user_state(user)
    return sid

def new_hash(user):
    h = secrets.token_hex(20)
    with LOCK:
        HASHES[h] = user
    return h

def uid_of(user):
    if user.lower() == "guest":
        return GUEST_UID
    return "MV-Login||" + str(uuid.uuid5(uuid.NAMESPACE_URL, "user:" + user.lower())).upper()

def default_settings(pid):
    s = dict(D["settings_base"])
    s.update(PROFILES[pid]["settings"])
    return s

def stored_settings(st, pid):
    with LOCK:
        return st["settings"].setdefault(pid, default_settings(pid))

def as_int(v):
    if isinstance(v, bool):
        return None
    if isinstance(v, int):
        return v
    return int(v) if isinstance(v, str) and re.fullmatch(r"-?\d+", v.strip()) else None

def profile_arg(st, args, key="profile_id"):
    """The profile a request names; none or an unknown one (the app sends -1 before it has a
    setup, and reads the reply's value whatever its res_code) means the current profile."""
    pid = as_int(args.get(key))
    return pid if pid in PROFILES else st["current"]

# ---------------------------------------------------------------- prediction
WORDLISTS, WL_LOCK = {}, threading.Lock()

def wordlist(name):
    """(lower-case keys, words), both sorted by the key; loaded once per list."""
    with WL_LOCK:
        if name not in WORDLISTS:
            with open(os.path.join(DICT_DIR, name), "rb") as f:
                raw = f.read()
            try:
                text = raw.decode("utf-8")
            except UnicodeDecodeError:
                text = raw.decode("latin-1")
            words = sorted({w.strip() for w in text.splitlines() if w.strip() and "'" not in w},
                           key=lambda w: (w.lower(), w))
            WORDLISTS[name] = ([w.lower() for w in words], words)
        return WORDLISTS[name]

def predict(user, sentence):
    st = user_state(user)
    prof = PROFILES[st["current"]]
    settings = stored_settings(st, prof["profile_id"])
    n = max(1, min(settings.get("numberOfWords") or D["maxNumberOfWords"], D["maxNumberOfWords"]))
    prefix = re.search(r"[\w'-]*$", sentence).group()  # the word being typed ("" after a space)
    before = sentence[:len(sentence) - len(prefix)].rstrip()
    if prefix and not prefix[0].isalpha() or re.search(r"[\d_]", prefix):
        return []  # numbers and the like: nothing to complete
    common = prof["common"]
    is_common = {w.lower() for w in common}
    if not prefix:
        out = list(common) if settings.get("predictNextWord", True) else []
    else:
        p = prefix.lower()
        keys, words = wordlist(prof["wordlist"])
        lo, hi = bisect.bisect_left(keys, p), bisect.bisect_left(keys, p + "\uffff")
        tier = (lambda w: 0 if w.islower() else 2 if w.isupper() else 1) if prefix.islower() else (lambda w: 0)
        family = lambda i: bisect.bisect_left(keys, keys[i] + "\uffff", i) - i  # noqa: E731
        # a word that many list entries extend (inflections, compounds) is likely a common one
        best = heapq.nsmallest(n * 3, (i for i in range(lo, hi) if keys[i] != p and len(keys[i]) > 2
                                                  and ("-" in p or "-" not in keys[i])),
                               key=lambda i: (tier(words[i]), -family(i), len(keys[i]), words[i]))
        found = [words[i] for i in best]
        out = [w for w in common if w.lower().startswith(p) and w.lower() != p] + found
    cap = prefix[:1].isupper() or (not prefix and (not before or before[-1] in ".!?"))
    result, seen = [], set()
    for w in out:
        w = w[:1].upper() + w[1:] if cap else w
        if w.lower() not in seen:
            seen.add(w.lower())
            result.append({"word": w, "wClass": 0, "wOrigin": 1 if w.lower() in is_common else 0})
    return result[:n]

# ---------------------------------------------------------------- speech
def utf16_len(s):
    return len(s.encode("utf-16-le")) // 2

def espeak(text, voice, speed):
    fd, path = tempfile.mkstemp(suffix=".wav", dir=AUDIO)
    os.close(fd)
    try:
        subprocess.run(["espeak-ng", "-b", "1", "-v", voice, "-s", str(speed), "-w", path],
                       input=text.encode("utf-8"), capture_output=True, check=True, timeout=120)
        with wave.open(path) as w:
            return w.getframerate(), w.readframes(w.getnframes())
    finally:
        os.unlink(path)

def trim(pcm, rate, tail):
    """Cut the silence espeak puts around a piece; keep a short lead and `tail` seconds after."""
    a = array.array("h", pcm)
    loud = [i for i in range(0, len(a), 32) if abs(a[i]) > 400]
    if not loud:
        return b""
    start = max(0, loud[0] - int(0.02 * rate))
    end = min(len(a), loud[-1] + 32 + int(tail * rate))
    return a[start:end].tobytes()

def synthesize(text, espeak_voice, speed, split):
    """Makes (or reuses) /audio/<id>.ogg; returns id and word indices (seconds)."""
    aid = hashlib.sha1(json.dumps([text, espeak_voice, speed, split]).encode()).hexdigest()[:24]
    meta = os.path.join(AUDIO, aid + ".json")
    if os.path.exists(meta):
        with open(meta) as f:
            return aid, json.load(f)
    words = list(re.finditer(r"\w+(?:['’-]\w+)*", text)) if split else []
    indices, rate, pcm = [], 22050, b""
    for k, m in enumerate(words):
        end = words[k + 1].start() if k + 1 < len(words) else len(text)
        piece = text[m.start():end]
        rate, part = espeak(piece, espeak_voice, speed)
        part = trim(part, rate, 0.3 if re.search(r"[,.;:!?]", piece) else 0.06)
        start_s = len(pcm) / 2 / rate
        pcm += part
        indices.append({"text_index": utf16_len(text[:m.start()]), "text_length": utf16_len(m.group()),
                        "wav_start": round(start_s, 3), "wav_end": round(len(pcm) / 2 / rate, 3)})
    if not words:
        rate, pcm = espeak(text, espeak_voice, speed)
    tmp = os.path.join(AUDIO, secrets.token_hex(8))
    with wave.open(tmp + ".wav", "wb") as w:
        w.setparams((1, 2, rate, 0, "NONE", "not compressed"))
        w.writeframes(pcm + b"\0\0" * int(0.05 * rate))
    subprocess.run(["sox", tmp + ".wav", tmp + ".ogg"], capture_output=True, check=True, timeout=120)
    os.unlink(tmp + ".wav")
    os.replace(tmp + ".ogg", os.path.join(AUDIO, aid + ".ogg"))
    with open(tmp + ".json", "w") as f:
        json.dump(indices, f)
    os.replace(tmp + ".json", meta)
    return aid, indices

def speak(user, args):
    st = user_state(user)
    prof = PROFILES[st["current"]]
    stored = stored_settings(st, prof["profile_id"])
    voice = VOICES.get(str(args.get("voice_id") or "").lower()) \
        or VOICES.get(str(stored.get("voice_id")).lower()) or VOICES[prof["voice_id"].lower()]
    speed = as_int(args.get("voice_speed"))
    speed = speed if speed and speed > 0 else (stored.get("voiceSpeed") or 165)
    speed = max(voice["min_speed"], min(voice["max_speed"], speed))
    text = str(args.get("text") or "")
    if not text.strip():
        raise ArgError("no text")
    split = str(args.get("return_indices", "true")).lower() == "true"
    aid, indices = synthesize(text, voice["espeak"], speed, split)
    return {"id": aid, "ogg_url": "/audio/%s.ogg" % aid, "indices": indices}

def profile_for_language(name):
    name = str(name or "").strip().lower()
    for p in PROFILES.values():
        if name in p["aliases"] or name in (p["language"].lower(), p["profile_name"].lower()):
            return p
    return None

# ---------------------------------------------------------------- jsonwsp methods
# A method gets (user, args, request) and returns the fields of "result" next to method_result,
# or a non-zero res_code, or raises ArgError (res_code BAD_ARG). All but NO_SESSION need a session.
def m_predict(user, args, req):
    return {"value": predict(user, str(args.get("sentence") or ""))}

def m_profiles(user, args, req):
    st = user_state(user)
    return {"value": {"current_profile_id": st["current"], "profiles": [
        {"profile_id": pid, "profile_name": p["profile_name"], "lang_code": p["lang_code"],
         "voice_id": stored_settings(st, pid)["voice_id"]} for pid, p in PROFILES.items()]}}

def m_supported(user, args, req):
    voices = [{k: v for k, v in voice.items() if k != "espeak"} for voice in D["voices"]]
    return {"value": {"voices": voices, "languages": [p["language"] for p in PROFILES.values()],
                      "lang_codes": [p["lang_code"] for p in PROFILES.values()],
                      "timeoutDialog": D["timeoutDialog"], "maxNumberOfWords": D["maxNumberOfWords"],
                      "modules": D["modules"]}}

def m_get_settings(user, args, req):
    st = user_state(user)
    return {"value": dict(stored_settings(st, profile_arg(st, args)))}

def m_save_settings(user, args, req):
    st = user_state(user)
    pid, new = profile_arg(st, args), args.get("settings")
    if not isinstance(new, dict):
        raise ArgError("settings must be an object")
    with LOCK:
        cur = stored_settings(st, pid)
        for k, v in new.items():  # only known fields, only values of the field's own JSON type
            if k in cur and type(v) is type(cur[k]):
                cur[k] = v
    return {}

def m_set_profiles(user, args, req):
    st = user_state(user)
    info = args.get("profile_info")
    if not isinstance(info, dict):
        raise ArgError("profile_info must be an object")
    pid = as_int(info.get("current_profile_id"))
    if pid not in PROFILES:
        raise ArgError("unknown profile %r" % info.get("current_profile_id"))
    st["current"] = pid
    return {}

def m_restore(user, args, req):
    st = user_state(user)
    pid = profile_arg(st, args)
    with LOCK:
        st["settings"][pid] = default_settings(pid)
    return {"value": default_settings(pid)}

def m_speak(user, args, req):
    return {"value": speak(user, args)}

def m_permission(user, args, req):
    return {"has_permission": False}  # licence check: the stand-in never grants it

def usable_dict(args):
    d = DICTS.get(as_int(args.get("dictID")))
    return d if d and not d.get("restricted") else None

def m_dictionaries(user, args, req):
    return {"value": [{"dictID": d["dictID"], "name": d["name"], "lang1": d["lang1"], "lang2": d["lang2"]}
                      for d in DICTS.values() if not d.get("restricted")]}

def m_search(user, args, req):
    d = usable_dict(args)
    if d is None:
        return DENIED
    s = str(args.get("searchString") or "").strip().lower()
    if not s:
        return {"value": []}
    hits = sorted(((0 if w.lower().startswith(s) else 1, w.lower(), k) for k, w in d["keys"].items()
                   if s in w.lower()))
    return {"value": [{"word": d["keys"][k], "key": k} for _, _, k in hits[:50]]}

def m_article(user, args, req):
    d = usable_dict(args)
    if d is None:
        return DENIED
    word = d["keys"].get(str(args.get("key")))
    if word is None:
        return {"value": ""}  # no article: the app shows its own "not found" page
    return {"value": article_html(d, word, (args.get("settings") or {}).get("readAloud", True))}

def article_html(d, word, read_aloud):
    e = html.escape
    entry = d["entries"][word]

    def say(text, side):
        js = "Android.speech(%s,'%s');return false;" % (json.dumps(text), side)
        return ' <a href="#" class="speak" onclick="%s">&#128264;</a>' % e(js) if read_aloud else ""
    if isinstance(entry, list):
        body = ('<p class="translation" lang="%s">%s%s</p><p class="definition" lang="%s">%s</p>'
                % (e(d["lang2"]), e(entry[0]), say(entry[0], "2"), e(d["lang1"]), e(entry[1])))
    else:
        body = '<p class="definition" lang="%s">%s</p>' % (e(d["lang1"]), e(entry))
    return ('<html><head><meta charset="utf-8"><title>%s</title></head><body><div class="article">'
            '<h1 class="headword" lang="%s">%s%s</h1>%s<p class="source">%s</p></div></body></html>'
            % (e(word), e(d["lang1"]), e(word), say(word, "1"), body, e(d["name"])))

def m_dict_speak(user, args, req):
    p = profile_for_language(args.get("app_name"))
    text = str(args.get("text") or "")
    if p is None or not text.strip():
        raise ArgError("unknown language or no text")
    voice = VOICES[p["voice_id"].lower()]
    aid, _ = synthesize(text, voice["espeak"], 150, False)
    return {"value": "/audio/%s.ogg" % aid}

def reflection(req):
    m = req.get("mirror")
    return {"reflection": m if isinstance(m, int) and not isinstance(m, bool) else 0}

def m_register(user, args, req):
    u = SESSIONS.get(str(args.get("mv_session_id")))
    if u is None:
        return SESSION_ERR
    return {"device_hash": new_hash(u), "device_borrow_time": 30 * 86400}

def m_app_login(user, args, req):
    u = HASHES.get(str(args.get("device_hash")))
    if u is None:
        return HASH_REJECTED
    return dict(new_device_hash=new_hash(u), mv_session_id=new_session(u),
                application_borrow_time=86400, has_access=False)  # licence answer: always refused

def m_ack(user, args, req):
    return HASH_REJECTED if str(args.get("device_hash")) not in HASHES else {}

SERVICES = {
    ("backend.example", "/service/prediction/jsonwsp"): ("PredictionService", {"GetListOfWords2": m_predict}),
    ("backend.example", "/intowords-v3/IntowordsSettingsService/jsonwsp"): ("IntowordsSettingsService", {
        "getProfiles": m_profiles, "getSupportedValues": m_supported, "getCurrentSettings": m_get_settings,
        "saveSettings": m_save_settings, "setProfiles": m_set_profiles, "restoreSettings": m_restore}),
    ("backend.example", "/intowords-v3/tts/jsonwsp"): ("tts", {"speak": m_speak}),
    ("accounts.example", "/v2/UserService/jsonwsp"): ("UserService", {"hasPermission": m_permission}),
    ("dictionary.api.example", "/dictservice/DictionaryService/jsonwsp"): ("DictionaryService", {
        "getDictionaries": m_dictionaries, "search": m_search, "getArticle": m_article}),
    ("dictionary.api.example", "/IaaS-vs/IntoWordsVS/jsonwsp"): ("IntoWordsVS", {"speak": m_dict_speak}),
    ("signon.vendor.example", "/device-security/DeviceSecurity/jsonwsp"): ("DeviceSecurity", {
        "registerDevice": m_register, "applicationLogin": m_app_login, "acknowledgeDeviceHash": m_ack}),
}
NO_SESSION = {m_register, m_app_login, m_ack}
AUDIO_HOSTS = {"backend.example", "dictionary.app-vendor.example", "dictionary.api.example"}
PAGE_HOSTS = {"www.vendor.example", "www.partner.example", "dictionary.example"}
MESSAGES = {0: "OK", SESSION_ERR: "Session error", DENIED: "Access denied",
            HASH_REJECTED: "Device hash rejected", BAD_ARG: "Bad argument"}

def call_jsonwsp(service, body):
    """Returns the reply object for one jsonwsp request body (bytes)."""
    name, methods = service
    try:
        try:
            req = json.loads(body.decode("utf-8"))
        except UnicodeDecodeError:
            req = json.loads(body.decode("latin-1"))
        if not isinstance(req, dict) or not isinstance(req.get("methodname"), str):
            raise Fault("not a jsonwsp request")
        args = req.get("args", {})
        if not isinstance(args, dict):
            raise Fault("args must be an object")
        method = methods.get(req["methodname"])
        if method is None:
            raise Fault("no method %r in %s" % (req["methodname"], name))
    except (ValueError, Fault) as ex:
        return {"fault": {"code": "client", "string": str(ex)}, "type": "jsonwsp/fault", "version": "1.0"}
    user = None
    if method not in NO_SESSION:
        user = SESSIONS.get(str(args.get("session_id")))
    try:
        fields = SESSION_ERR if method not in NO_SESSION and user is None else method(user, args, req)
        msg = None
    except ArgError as ex:
        fields, msg = BAD_ARG, str(ex)
    except Exception as ex:  # e.g. espeak-ng or sox failing, or args of odd types
        traceback.print_exc()
        fields, msg = BAD_ARG, "failed: %s" % ex
    code = fields if isinstance(fields, int) else 0
    result = {"method_result": {"res_code": code, "res_msg": msg or MESSAGES[code]}}
    if isinstance(fields, dict):
        result.update(fields)
    reply = {"type": "jsonwsp/response", "version": "1.0", "servicename": name,
             "methodname": req["methodname"], "result": result}
    if "mirror" in req:  # DeviceSecurity reads "reflection" next to "result", not in it
        reply.update(reflection(req))
    return reply

# ---------------------------------------------------------------- HTTP
def page(title, body):
    return ('<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" '
            'content="width=device-width"><title>%s</title></head><body>%s</body></html>'
            % (html.escape(title), body)).encode("utf-8")

def login_form(query, note=""):
    action = html.escape("/mvid-login/device-login-2.php" + ("?" + query if query else ""))
    return page("Log in", '<h1>Log in</h1>%s<form method="post" action="%s">'
                '<p><label>Username <input name="username" autocomplete="username"></label></p>'
                '<p><label>Password <input name="password" type="password"></label></p>'
                '<p><button type="submit">Log in</button></p></form>'
                % ('<p class="error">%s</p>' % html.escape(note) if note else "", action))

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "StandIn/1.0"
    timeout = 120

    def send(self, status, data, ctype, headers=()):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def send_json(self, obj, status=200):
        self.send(status, json.dumps(obj, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def send_html(self, data, status=200, headers=()):
        self.send(status, data, "text/html; charset=utf-8", headers)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n > 0 else b""

    def route(self):
        self.host = (self.headers.get("Host") or "").split(":")[0].lower().rstrip(".")
        self.url = urlsplit(self.path)
        return self.host, self.url.path

    def signed(self):
        """Authorization = "android:" + Base64(HMAC-SHA256(key, "" + "GET" + url + ts))."""
        ts = self.headers.get("RequestDateTime", "")
        url = "https://" + self.host + unquote(self.url.path)
        mac = hmac.new(HMAC_KEY, ("GET" + url + ts).encode("utf-8"), hashlib.sha256).digest()
        want = "android:" + base64.b64encode(mac).decode()
        return ts.isdigit() and hmac.compare_digest(self.headers.get("Authorization", "").encode(), want.encode())

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        host, path = self.route()
        m = re.fullmatch(r"/audio/([0-9a-f]{24})\.ogg", path)
        if host in AUDIO_HOSTS and m:
            return self.send_audio(m.group(1))
        if host == "session-api.example" and path.startswith("/DeviceConnector/"):
            if not self.signed():
                return self.send_json({"errorCode": 401, "message": "bad signature"}, 401)
            user = HASHES.get(unquote(path[len("/DeviceConnector/"):]))
            if user is None:
                return self.send_json({"errorCode": 404, "message": "unknown device hash"}, 404)
            return self.send_json({"SessionId": new_session(user), "NewDeviceHash": new_hash(user)})
        if host == "auth.example" and path == "/users/whoami":
            if not self.signed():
                return self.send_json({"errorCode": 401})
            user = SESSIONS.get(self.headers.get("sessionID", ""))
            return self.send_json({"Uid": uid_of(user)} if user else {"errorCode": 164887})
        if host == "login.example" and path == "/mvid-login/device-login-2.php":
            return self.send_html(login_form(self.url.query))
        if host in PAGE_HOSTS:
            return self.send_html(page(host + path, "<h1>%s</h1><p>Stand-in page for <code>%s</code></p>%s"
                                       % (html.escape(host), html.escape(path), self.signed_in_note())))
        self.send_html(page("Not found", "<h1>Not found</h1>"), 404)

    def signed_in_note(self):
        m = re.search(r"(?:^|;\s*)mv_session_id=([0-9a-f]+)", self.headers.get("Cookie", ""))
        user = SESSIONS.get(m.group(1)) if m else None
        return "<p>Signed in as %s</p>" % html.escape(user) if user else ""

    def do_POST(self):
        host, path = self.route()
        body = self.body()
        service = SERVICES.get((host, path))
        if service:
            return self.send_json(call_jsonwsp(service, body))
        if host == "login.example" and path == "/mvid-login/device-login-2.php":
            form = parse_qs(body.decode("utf-8", "replace"))
            user = (form.get("username") or [""])[0].strip()
            if not user:
                return self.send_html(login_form(self.url.query, "Enter a username."))
            sid = new_session(user)
            return self.send_html(page("Logged in", "<h1>Logged in</h1><p>Welcome, %s.</p>" % html.escape(user)),
                                  headers=[("Set-Cookie", "mv_session_id=%s; Path=/mvid-login" % sid)])
        self.send_html(page("Not found", "<h1>Not found</h1>"), 404)

    def send_audio(self, aid):
        path = os.path.join(AUDIO, aid + ".ogg")
        if not os.path.exists(path):
            return self.send_html(page("Not found", "<h1>Not found</h1>"), 404)
        with open(path, "rb") as f:
            data = f.read()
        ctype = "audio/ogg"
        rng = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", "").strip())
        if rng and (rng.group(1) or rng.group(2)):
            a, b = rng.groups()
            start = int(a) if a else max(0, len(data) - int(b))
            end = min(len(data) - 1, int(b)) if a and b else len(data) - 1
            if start >= len(data) or start > end:
                return self.send(416, b"", ctype, [("Content-Range", "bytes */%d" % len(data))])
            return self.send(206, data[start:end + 1], ctype, [("Accept-Ranges", "bytes"),
                             ("Content-Range", "bytes %d-%d/%d" % (start, end, len(data)))])
        self.send(200, data, ctype, [("Accept-Ranges", "bytes")])

class Server(ThreadingHTTPServer):
    daemon_threads = True

    def finish_request(self, request, client_address):
        request.settimeout(120)  # TLS handshake in the request's own thread, not in accept()
        try:
            tls = self.tls.wrap_socket(request, server_side=True)
        except (ssl.SSLError, OSError):
            return
        try:
            self.RequestHandlerClass(tls, client_address, self)
        finally:
            tls.close()

def main():
    ap = argparse.ArgumentParser(description="Stand-in for the maker's servers (HTTPS).")
    ap.add_argument("--cert", required=True)
    ap.add_argument("--key", required=True)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=443)
    opts = ap.parse_args()
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    server = Server((opts.host, opts.port), Handler)
    server.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    server.tls.load_cert_chain(opts.cert, opts.key)
    threading.Thread(target=wordlist, args=(PROFILES[D["default_profile_id"]]["wordlist"],), daemon=True).start()
    print("ready", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass

if __name__ == "__main__":
    main()
