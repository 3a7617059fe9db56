#!/usr/bin/env python3
"""Stand-in for the Peas server, which can't be had here: a small working server for the endpoints
that the app and the SDK call, on its own data (peas_data.json beside it), kept in memory.

    python3 stubs/peas_server.py [--port 8787] [--key peas-local-key] [--data stubs/peas_data.json]
"""
import argparse, io, json, re, threading, uuid, wave, zipfile
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from os import path
from urllib.parse import parse_qs, urlparse

UTC_FMT = "%Y-%m-%d %H:%M:%S"
lock = threading.Lock()


def load(file):
    with open(file) as f:
        data = json.load(f)
    data.setdefault("accounts", {})
    return data


def has_speech(rec):
    return rec.get("diarization_status") != "no_speech"


def recorded_at(rec):
    return datetime.strptime(rec["recorded_at"], UTC_FMT)


class Handler(BaseHTTPRequestHandler):
    data = None
    key = None

    def reply(self, status, body, ctype="application/json", headers=()):
        raw = json.dumps(body).encode() if ctype == "application/json" else body
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(raw)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(raw)

    def error(self, status, text):
        self.reply(status, {"error": text})

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(n) or b"{}")

    def route(self, method):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if self.headers.get("X-API-Key") != self.key:
            return self.error(401, "Invalid API key")
        if url.path.startswith("/api/v1/audio/") and not self.headers.get("X-Device-ID"):
            return self.error(400, "X-Device-ID is required")
        for m, pattern, fn in ROUTES:
            match = re.fullmatch(pattern, url.path)
            if m == method and match:
                with lock:
                    return fn(self, query, *match.groups())
        self.error(404, "Not found")

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    # ----- Recordings -----

    def recordings(self, query):
        recs = self.data["recordings"]
        if query.get("hasSpeech") == "true":
            recs = [r for r in recs if has_speech(r)]
        for key, keep in (("startTime", lambda at, t: at >= t), ("endTime", lambda at, t: at < t)):
            if key in query:
                t = datetime.strptime(query[key], "%Y-%m-%dT%H:%M:%SZ")
                recs = [r for r in recs if keep(recorded_at(r), t)]
        recs = sorted(recs, key=recorded_at, reverse=True)[: int(query.get("limit", 50))]
        names = {p["id"]: p["name"] for p in self.data["persons"]}
        out = []
        for r in recs:
            shown = {k: v for k, v in r.items() if k != "speakers"}
            shown["speakers"] = [
                {**{k: v for k, v in s.items() if k != "voice"}, "person_name": names.get(s.get("person_id"))}
                for s in r.get("speakers", [])
            ]
            out.append(shown)
        self.reply(200, {"recordings": out})

    def recording_days(self, query):
        shift = timedelta(minutes=int(query.get("tzOffset", 0)))
        days = {}
        for r in self.data["recordings"]:
            if query.get("hasSpeech") == "true" and not has_speech(r):
                continue
            day = (recorded_at(r) + shift).strftime("%Y-%m-%d")
            d = days.setdefault(day, {"day": day, "clips": 0, "seconds": 0})
            d["clips"] += 1
            d["seconds"] += int(r.get("duration_seconds") or 0)
        self.reply(200, {"days": sorted(days.values(), key=lambda d: d["day"], reverse=True)})

    def find(self, rec_id):
        return next((r for r in self.data["recordings"] if r["id"] == int(rec_id)), None)

    def audio(self, query, rec_id):
        rec = self.find(rec_id)
        if rec is None:
            return self.error(404, "No such recording")
        self.reply(200, wav(rec), "audio/wav")

    def export(self, query):
        req = self.body()
        recs = [r for r in (self.find(i) for i in req.get("ids") or []) if r]
        if not recs:
            return self.error(404, "No recordings to export")
        buf = io.BytesIO()
        with zipfile.ZipFile(buf, "w") as z:
            for r in recs:
                z.writestr(recorded_at(r).strftime("%Y%m%d-%H%M%S") + f"-{r['id']}.wav", wav(r))
        title = re.sub(r"[^\w -]", "", req.get("title") or "").strip() or "Peas export"
        self.reply(200, buf.getvalue(), "application/zip",
                   [("Content-Disposition", f'attachment; filename="{title}.zip"')])

    # ----- People -----

    def speakers(self):
        return [(r, s) for r in self.data["recordings"] for s in r.get("speakers", [])]

    def persons(self, query):
        counts = {}
        for _, s in self.speakers():
            counts[s.get("person_id")] = counts.get(s.get("person_id"), 0) + 1
        self.reply(200, {"persons": [{**p, "speaker_count": counts.get(p["id"], 0)} for p in self.data["persons"]]})

    def assign(self, query, speaker_id):
        req = self.body()
        found = next(((r, s) for r, s in self.speakers() if s["speaker_id"] == int(speaker_id)), None)
        if found is None:
            return self.error(404, "No such speaker")
        persons = self.data["persons"]
        if req.get("new_person_name"):
            person = {"id": max([p["id"] for p in persons] + [0]) + 1, "name": req["new_person_name"], "is_owner": 0}
            persons.append(person)
        elif "person_id" in req:
            person = next((p for p in persons if p["id"] == req["person_id"]), None)
            if person is None:
                return self.error(404, "No such person")
        else:
            return self.error(400, "Give person_id or new_person_name")
        rec, speaker = found
        speaker.update(person_id=person["id"], manually_assigned=True)
        matched = set()
        for r, s in self.speakers():
            if s is not speaker and s.get("voice") == speaker.get("voice") and not s.get("manually_assigned"):
                s["person_id"] = person["id"]
                if r is not rec:
                    matched.add(r["id"])
        self.reply(200, {"speaker_id": speaker["speaker_id"], "person_id": person["id"],
                         "auto_assigned_count": len(matched)})

    # ----- Accounts -----

    def create_account(self, query):
        req = self.body()
        if not req.get("device_id"):
            return self.error(400, "device_id is required")
        account = str(uuid.uuid4()).upper()
        self.data["accounts"][account] = [req["device_id"]]
        self.reply(200, {"account_id": account})

    def link_account(self, query):
        req = self.body()
        devices = self.data["accounts"].get(req.get("account_id"))
        if devices is None:
            return self.error(404, "Unknown code")
        devices.append(req.get("device_id"))
        self.reply(200, {"account_id": req["account_id"]})


def wav(rec):
    """Silence as long as the clip: 8 kHz, 16-bit mono."""
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(8000)
        w.writeframes(b"\0\0" * int(8000 * (rec.get("duration_seconds") or 0)))
    return buf.getvalue()


ROUTES = [
    ("GET", r"/api/v1/audio/recordings", Handler.recordings),
    ("GET", r"/api/v1/audio/recording-days", Handler.recording_days),
    ("GET", r"/api/v1/audio/file/(\d+)", Handler.audio),
    ("POST", r"/api/v1/audio/export", Handler.export),
    ("GET", r"/api/v1/detected-speakers/persons", Handler.persons),
    ("POST", r"/api/v1/detected-speakers/(\d+)/assign", Handler.assign),
    ("POST", r"/api/v1/accounts/create", Handler.create_account),
    ("POST", r"/api/v1/accounts/link", Handler.link_account),
]


def main():
    here = path.dirname(path.abspath(__file__))
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--port", type=int, default=8787)
    p.add_argument("--key", default="peas-local-key")
    p.add_argument("--data", default=path.join(here, "peas_data.json"))
    args = p.parse_args()
    Handler.data, Handler.key = load(args.data), args.key
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"Peas stand-in on http://127.0.0.1:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
