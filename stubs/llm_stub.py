#!/usr/bin/env python3
"""Stand-in for the LLM backend (an OpenAI-compatible API and a Dify app API with its console
login) on localhost, for running the service without the real backend. Answers are made from
each request: chats echo the user's words back as a stream.

  python3 stubs/llm_stub.py --port 8090 --app app-local-key=客服助手 \
      --account admin@example.com:secret
"""
import argparse
import email
import email.policy
import json
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ARGS = None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def app(self):
        auth = self.headers.get("Authorization", "")
        key = auth[len("Bearer "):] if auth.startswith("Bearer ") else None
        return ARGS.apps.get(key)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length", 0)))

    def reply(self, status, obj):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def stream(self, events):
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Connection", "close")
        self.end_headers()
        for event in events:
            payload = event if isinstance(event, str) else json.dumps(event, ensure_ascii=False)
            self.wfile.write(("data: " + payload + "\n\n").encode())
            self.wfile.flush()
        self.close_connection = True

    def do_GET(self):
        if self.path.split("?")[0] != "/parameters":
            return self.reply(404, {"message": "not found"})
        name = self.app()
        if name is None:
            return self.reply(401, {"code": "unauthorized", "message": "invalid api key"})
        self.reply(200, {"opening_statement": "你好, 我是" + name, "suggested_questions": [],
                         "file_upload": {"image": {"enabled": True}}})

    def do_POST(self):
        path = self.path.split("?")[0]
        raw = self.body()
        if path == "/console/api/login":
            req = json.loads(raw or b"{}")
            if (req.get("email"), req.get("password")) != ARGS.account:
                return self.reply(401, {"result": "fail", "data": "invalid email or password"})
            return self.reply(200, {"result": "success", "data": {
                "access_token": uuid.uuid4().hex, "refresh_token": uuid.uuid4().hex}})
        name = self.app()
        if name is None:
            return self.reply(401, {"code": "unauthorized", "message": "invalid api key"})
        if path == "/chat/completions":
            req = json.loads(raw)
            users = [m.get("content", "") for m in req.get("messages", []) if m.get("role") == "user"]
            words = (users[-1] if users else "").split()
            chunk = lambda w: {"object": "chat.completion.chunk", "model": req.get("model"),
                               "choices": [{"index": 0, "delta": {"content": w}}]}
            return self.stream([chunk(w + " ") for w in words] + ["[DONE]"])
        if path == "/chat-messages":
            req = json.loads(raw)
            conv = req.get("conversation_id") or uuid.uuid4().hex
            words = req.get("query", "").split()
            msg = lambda a: {"event": "message", "conversation_id": conv, "answer": a}
            events = [msg("> " + name + " 思考: " + req.get("query", "") + "\n> ")]
            events += [msg(("\n\n\n\n" if i == 0 else "") + w + " ") for i, w in enumerate(words)]
            events.append({"event": "message_end", "conversation_id": conv})
            return self.stream(events)
        if path == "/files/upload":
            msg = email.message_from_bytes(b"Content-Type: " + self.headers["Content-Type"].encode()
                                           + b"\r\n\r\n" + raw, policy=email.policy.HTTP)
            for part in msg.iter_parts():
                if part.get_param("name", header="content-disposition") == "file":
                    data = part.get_payload(decode=True)
                    fname = part.get_filename() or "file"
                    return self.reply(201, {"id": uuid.uuid4().hex, "name": fname, "size": len(data),
                                            "extension": fname.rsplit(".", 1)[-1] if "." in fname else "",
                                            "mime_type": part.get_content_type()})
            return self.reply(400, {"message": "no file"})
        self.reply(404, {"message": "not found"})


if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8090)
    parser.add_argument("--app", action="append", default=[], help="apiKey=appName")
    parser.add_argument("--account", default="admin@example.com:secret", help="email:password")
    ARGS = parser.parse_args()
    ARGS.apps = dict(a.split("=", 1) for a in ARGS.app) or {"app-local-key": "本地助手"}
    ARGS.account = tuple(ARGS.account.split(":", 1))
    ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler).serve_forever()
