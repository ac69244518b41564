#!/usr/bin/env python3
"""Stand-in for the AI providers the AED "AI Regex" tool talks to (Gemini and OpenRouter).

It answers the request forms IPTVBoss sends (RegexAiService, GeminiService):
  Gemini      GET  /v1beta/models                       model catalog
              POST /v1beta/models/{model}:generateContent
  OpenRouter  GET  /v1/models  or /api/v1/models         model catalog
              POST /v1/chat/completions or /api/v1/chat/completions
A request without an API key (x-goog-api-key / ?key= for Gemini, "Authorization: Bearer" for
OpenRouter) gets HTTP 401.

There is no model behind it: the suggestion is worked out from the sample channel names in the
prompt, which IPTVBoss sends as a JSON array after the line "Channel names (JSON array):".
It finds the start time (12 h or 24 h), an optional date (2024-03-14, 3/14/2024, 3/14, Mar 14),
a time-zone word after the time (ET, PT, UTC, ...), and the event title between a channel tag
such as "ESPN+ 01:" and the date or time; it builds a Java regex with capture group 1 for each,
the DateTimeFormatter patterns of the values it saw, checks every regex against the samples and
answers with the JSON object the prompt asks for.

Usage: python3 ai_provider.py [port]      (default port 8791, bound to 127.0.0.1)
Point IPTVBoss at it with the settings geminiApiBaseUrl=http://127.0.0.1:PORT and
openRouterApiBaseUrl=http://127.0.0.1:PORT/api (SETTINGS table of the program's database).
"""
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

SAMPLES_HEADER = "Channel names (JSON array):"

GEMINI_MODELS = [
    ("gemini-2.5-flash", "Gemini 2.5 Flash"),
    ("gemini-2.5-pro", "Gemini 2.5 Pro"),
    ("gemini-2.0-flash", "Gemini 2.0 Flash"),
]
OPENROUTER_MODELS = [
    ("google/gemini-2.5-flash", "Google: Gemini 2.5 Flash"),
    ("openai/gpt-4o-mini", "OpenAI: GPT-4o-mini"),
    ("anthropic/claude-3.5-haiku", "Anthropic: Claude 3.5 Haiku"),
]

MONTHS = "Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Sept|Oct|Nov|Dec"
# (regex body without a capture group, how to name the format of one matched value)
TIME_KINDS = [
    (r"\d{1,2}:\d{2}\s?[AaPp]\.?[Mm]\.?", lambda v: "h:mm a" if " " in v else "h:mma"),
    (r"\d{1,2}\s?[AaPp][Mm]\b", lambda v: "h a" if " " in v else "ha"),
    (r"(?<![\d:])(?:[01]?\d|2[0-3]):[0-5]\d(?![\d:])", lambda v: "HH:mm" if len(v.split(":")[0]) == 2 else "H:mm"),
]
DATE_KINDS = [
    (r"\d{4}-\d{2}-\d{2}", lambda v: "yyyy-MM-dd"),
    (r"\d{1,2}/\d{1,2}/\d{4}", lambda v: date_slash(v, True)),
    (r"(?<![\d:/])\d{1,2}/\d{1,2}(?![\d/])", lambda v: date_slash(v, False)),
    (r"(?:" + MONTHS + r")[a-z]*\.?\s+\d{1,2}(?:st|nd|rd|th)?\b", lambda v: month_format(v)),
]
ZONE_WORDS = r"ET|EST|EDT|CT|CST|CDT|MT|MST|MDT|PT|PST|PDT|UTC|GMT|BST|CET|CEST|UK"


def date_slash(value, with_year):
    month, day = value.split("/")[:2]
    fmt = ("MM" if len(month) == 2 else "M") + "/" + ("dd" if len(day) == 2 else "d")
    return fmt + "/yyyy" if with_year else fmt


def month_format(value):
    word = re.match(r"[A-Za-z]+", value).group(0)
    return ("MMMM" if len(word) > 4 else "MMM") + " d"


def pick(kinds, samples):
    """The kind matching most samples, its captured values, or (None, [])."""
    best, best_values = None, []
    for body, fmt in kinds:
        values = [m.group(0) for m in (re.search(body, s) for s in samples) if m]
        if len(values) > len(best_values):
            best, best_values = (body, fmt), values
    return best, best_values


def suggest(samples):
    time_kind, times = pick(TIME_KINDS, samples)
    date_kind, dates = pick(DATE_KINDS, samples)
    # A date read from only a few samples would make the others fail, so it needs half of them.
    if 2 * len(dates) < len(samples):
        date_kind, dates = None, []
    answer = {"eventNameRegex": "", "eventDateRegex": "", "eventDateFormats": "",
              "eventTimeRegex": "", "eventTimeFormats": "", "eventTimezone": ""}
    if time_kind:
        answer["eventTimeRegex"] = "(" + time_kind[0] + ")"
        answer["eventTimeFormats"] = ";".join(dict.fromkeys(time_kind[1](v) for v in times))
        zone_re = "(?:" + time_kind[0] + r")\s*\(?(" + ZONE_WORDS + r")\b"
        zones = [m.group(1) for m in (re.search(zone_re, s) for s in samples) if m]
        if zones:
            answer["eventTimezone"] = max(set(zones), key=zones.count)
    if date_kind:
        answer["eventDateRegex"] = "(" + date_kind[0] + ")"
        answer["eventDateFormats"] = ";".join(dict.fromkeys(date_kind[1](v) for v in dates))

    # A channel tag like "ESPN+ 01:" or "NBA 05 |" in front of the title is skipped.
    tagged = any(re.match(r"^[^:|]{1,25}[:|]\s*\S", s) for s in samples)
    prefix = r"^(?:[^:|]{1,25}[:|]\s*)?" if tagged else r"^\s*"
    stops = [k[0] for k in (date_kind, time_kind) if k]
    if stops:
        stop = r"(?=\s*(?:[-@|(,]\s*)*(?:" + "|".join(stops) + r")|\s*$)"
    else:
        stop = r"\s*$"
    answer["eventNameRegex"] = prefix + r"(.+?)" + stop

    for key in ("eventNameRegex", "eventDateRegex", "eventTimeRegex"):
        pattern = answer[key]
        if pattern and not any(
                (m := re.search(pattern, s)) and m.group(1) and m.group(1).strip() for s in samples):
            answer[key] = ""
    if not answer["eventDateRegex"]:
        answer["eventDateFormats"] = ""
    if not answer["eventTimeRegex"]:
        answer["eventTimeFormats"] = ""
    return answer


def samples_from(prompt):
    start = prompt.find(SAMPLES_HEADER)
    if start < 0:
        return []
    text = prompt[start + len(SAMPLES_HEADER):]
    first = text.find("[")
    if first < 0:
        return []
    try:
        names, _ = json.JSONDecoder().raw_decode(text[first:])
    except ValueError:
        return []
    return [str(n).strip() for n in names if str(n).strip()]


class AiProvider(BaseHTTPRequestHandler):
    def _send(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def _body(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            return json.loads(raw or b"{}")
        except ValueError:
            return None

    def _path(self):
        url = urlparse(self.path)
        path = url.path[len("/api"):] if url.path.startswith("/api/") else url.path
        return path, parse_qs(url.query)

    def _gemini_key(self, query):
        return self.headers.get("x-goog-api-key") or (query.get("key") or [""])[0]

    def _bearer(self):
        auth = self.headers.get("Authorization") or ""
        return auth[len("Bearer "):].strip() if auth.startswith("Bearer ") else ""

    def _unauthorized(self):
        self._send(401, {"error": {"code": 401, "message": "API key missing or invalid"}})

    def do_GET(self):
        path, query = self._path()
        if path == "/v1beta/models":
            if not self._gemini_key(query):
                return self._unauthorized()
            return self._send(200, {"models": [
                {"name": "models/" + i, "displayName": n,
                 "supportedGenerationMethods": ["generateContent", "countTokens"]} for i, n in GEMINI_MODELS]})
        if path == "/v1/models":
            if not self._bearer():
                return self._unauthorized()
            return self._send(200, {"data": [{"id": i, "name": n} for i, n in OPENROUTER_MODELS]})
        self._send(404, {"error": {"code": 404, "message": "Unknown path " + path}})

    def do_POST(self):
        path, query = self._path()
        body = self._body()
        if body is None:
            return self._send(400, {"error": {"code": 400, "message": "Request body is not JSON"}})
        gemini = re.fullmatch(r"/v1beta/models/([^/:]+):generateContent", path)
        if gemini:
            if not self._gemini_key(query):
                return self._unauthorized()
            prompt = "\n".join(part.get("text", "") for content in body.get("contents", [])
                               for part in content.get("parts", []))
            text = json.dumps(suggest(samples_from(prompt)))
            return self._send(200, {"candidates": [{"content": {"role": "model", "parts": [{"text": text}]},
                                                    "finishReason": "STOP"}],
                                    "modelVersion": gemini.group(1)})
        if path == "/v1/chat/completions":
            if not self._bearer():
                return self._unauthorized()
            prompt = "\n".join(str(m.get("content", "")) for m in body.get("messages", []) if m.get("role") == "user")
            text = json.dumps(suggest(samples_from(prompt)))
            return self._send(200, {"id": "stand-in", "object": "chat.completion", "model": body.get("model", ""),
                                    "choices": [{"index": 0, "finish_reason": "stop",
                                                 "message": {"role": "assistant", "content": text}}]})
        self._send(404, {"error": {"code": 404, "message": "Unknown path " + path}})

    def log_message(self, fmt, *args):
        sys.stderr.write("ai-provider stand-in: %s\n" % self.requestline)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8791
    ThreadingHTTPServer(("127.0.0.1", port), AiProvider).serve_forever()
