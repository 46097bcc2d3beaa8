#!/usr/bin/env python3
"""Stand-in for the REST server the app signs in to (the calls of rest/RESTClient and accountmanager/AccountManager).

It serves, over plain HTTP on a port of this machine, an in-memory state seeded from seed.json beside it: users and
their tokens, devices, views with their bundles, virtual definitions and instances, import domains, device
notifications, media extractor tasks, and placeholder pictures for icons, maps and profile photos.

    python3 stubs/rest/server.py --port 8089 --xmpp-host 127.0.0.1 --xmpp-port 5222 \
        [--https-port 8443 --cert server.crt --key server.key]

--xmpp-host and --xmpp-port are what api/xmpp_configuration/ tells the app about the XMPP server. With --https-port
it serves the same state over TLS on that port too, as the server that the home's network announces by mDNS.
"""
import argparse
import copy
import json
import os
import re
import secrets
import ssl
import struct
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

TOKEN_LIFETIME_S = 3600
DEVICE_NAMESPACE = "urn:hermess:device"
EXTRACTION_STEP_S = 2


def png(color, size=64):
    """A square of one colour."""
    row = b"\x00" + bytes(color) * size
    raw = row * size

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def colour_of(name):
    value = zlib.crc32(name.encode())
    return (64 + value % 160, 64 + (value >> 8) % 160, 64 + (value >> 16) % 160)


class State:
    def __init__(self, seed, xmpp_host, xmpp_port):
        self.lock = threading.Lock()
        self.seed = seed
        self.xmpp_host = xmpp_host
        self.xmpp_port = xmpp_port
        self.users = {u["username"]: u for u in seed["users"]}
        self.tokens = {}
        self.devices = {d["id"]: d for d in seed["devices"]}
        self.bundles = {b["id"]: b for b in seed["bundles"]}
        self.views = {}
        self.default_view = None
        for view in seed["views"]:
            self._index_view(view, None)
        self.definitions = list(seed["virtual_definitions"])
        self.instances = list(seed["virtual_instances"])
        self.notifications = list(seed["device_notifications"])
        self.tasks = {}
        self.next_id = 100

    def _index_view(self, view, parent):
        view["parent_id"] = parent
        self.views[view["id"]] = view
        if view.get("default"):
            self.default_view = view["id"]
        for child in view.get("children", []):
            self._index_view(child, view["id"])

    def new_id(self):
        self.next_id += 1
        return self.next_id

    # ---- JSON as the app reads it

    def device_json(self, device):
        # a feature's name as the app reads it: "<namespace>:<name>", the namespace of its device requests
        result = copy.deepcopy({k: v for k, v in device.items()})
        for feature in result.get("features", []):
            if ":" not in feature["name"]:
                feature["name"] = DEVICE_NAMESPACE + ":" + feature["name"]
        return result

    def bundle_json(self, bundle):
        properties = []
        if "card_icon" in bundle:
            properties.append({"name": "card_icon", "value": bundle["card_icon"]})
        if "icon" in bundle:
            icon = dict(bundle["icon"])
            properties.append({"name": "icon", "value": json.dumps({"properties": icon})})
        if "autostart" in bundle:
            properties.append({"name": "autostart", "value": bundle["autostart"]})
        if "order" in bundle:
            properties.append({"name": "order", "value": bundle["order"]})
        if "video_aspect_ratio" in bundle:
            properties.append({"name": "video_aspect_ratio", "value": bundle["video_aspect_ratio"]})
        return {"id": bundle["id"], "name": bundle["name"], "properties": properties,
                "members": [self.device_json(self.devices[m]) for m in bundle["members"]]}

    def view_json(self, view, with_bundles=True, with_children=True):
        result = {"id": str(view["id"]), "name": view["name"], "index": view.get("index", 0),
                  "owner": {"username": view.get("owner", "")}, "default": view["id"] == self.default_view,
                  "description": view.get("description", view["name"]),
                  "rendering_types": view.get("rendering_types", [])}
        if with_bundles:
            result["bundles"] = [self.bundle_json(self.bundles[b]) for b in view.get("bundles", [])]
        if with_children:
            result["children"] = [self.view_json(c, with_bundles, True) for c in view.get("children", [])]
        parent = self.views.get(view["parent_id"])
        result["parent"] = self.view_json(parent, False, False) if parent else None
        return result


def page(items, query):
    """The list parameters that RESTClient sends: q (a filter on the name), order, offset and count."""
    if "q" in query:
        needle = query["q"][0].lower()
        items = [i for i in items if needle in str(i.get("name", "")).lower()]
    if query.get("order", [""])[0].lower() in ("desc", "descending"):
        items = list(reversed(items))
    total = len(items)
    offset = int(query.get("offset", ["0"])[0] or 0)
    items = items[offset:]
    if "count" in query and query["count"][0]:
        items = items[:int(query["count"][0])]
    return total, items


class Handler(BaseHTTPRequestHandler):
    state = None
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        if os.environ.get("REST_STUB_LOG"):
            super().log_message(fmt, *args)

    # ---- plumbing

    def reply(self, status, body=None, content_type="application/json"):
        data = b""
        if body is not None:
            data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        return json.loads(raw) if raw else {}

    def user(self):
        """The user of the bearer token, or None after a 401 has been sent."""
        header = self.headers.get("Authorization", "")
        token = header[7:] if header.startswith("Bearer ") else None
        with self.state.lock:
            entry = self.state.tokens.get(token)
        if entry is None or entry[1] < time.time():
            self.reply(401, {"detail": "Authentication credentials were not provided."})
            return None
        return entry[0]

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_DELETE(self):
        self.route("DELETE")

    def route(self, method):
        parts = urlsplit(self.path)
        path = parts.path.lstrip("/")
        query = parse_qs(parts.query, keep_blank_values=True)
        for pattern, verb, handler in ROUTES:
            match = re.fullmatch(pattern, path)
            if match and verb == method:
                try:
                    handler(self, query, *match.groups())
                except (ValueError, KeyError) as e:
                    self.reply(400, {"detail": str(e)})
                return
        self.reply(404, {"detail": "Not found."})

    # ---- sign-in

    def jwt(self, query):
        body = self.body()
        user = self.state.users.get(body.get("username"))
        if body.get("grant_type") != "password" or user is None or user["password"] != body.get("password"):
            self.reply(400, {"detail": "Unable to log in with provided credentials."})
            return
        token = secrets.token_hex(16)
        with self.state.lock:
            self.state.tokens[token] = (user["username"], time.time() + TOKEN_LIFETIME_S)
        self.reply(200, {"access_token": token, "expires_in": TOKEN_LIFETIME_S, "token_type": "Bearer"})

    def xmpp_configuration(self, query):
        name = self.user()
        if name:
            self.reply(200, {"user_jid": name + "@" + self.state.seed["domain"],
                             "xmpp_auth_token": self.state.users[name]["xmpp_password"],
                             "server_host": self.state.xmpp_host, "server_port": self.state.xmpp_port,
                             "bosh_service": "null"})

    def users(self, query):
        if self.user():
            wanted = self.body().get("users", [])
            users = []
            for name in wanted:
                user = self.state.users.get(name.split("@")[0])
                if user:
                    users.append({k: v for k, v in user.items() if k not in ("password", "xmpp_password")})
            self.reply(200 if users else 404, {"users": users})

    def active_modules(self, query):
        if self.user():
            self.reply(200, self.state.seed["active_modules"])

    # ---- devices, views, bundles

    def device_list(self, query):
        if not self.user():
            return
        devices = list(self.state.devices.values())
        if "jid" in query:
            devices = [d for d in devices if d["jid"] in query["jid"]]
            if len(query["jid"]) == 1:
                if devices:
                    self.reply(200, self.state.device_json(devices[0]))
                else:
                    self.reply(404, {"detail": "Not found."})
                return
        total, items = page(devices, query)
        if "only_name" in query:
            items = [{"id": d["id"], "jid": d["jid"], "name": d["name"]} for d in items]
        else:
            items = [self.state.device_json(d) for d in items]
        self.reply(200, {"total": total, "items": items})

    def view_list(self, query):
        if not self.user():
            return
        # every view, the children too: the app finds a child's view by its id in this list
        views = sorted(self.state.views.values(), key=lambda v: (v["parent_id"] is not None, v.get("index", 0)))
        total, items = page(views, query)
        items = [self.state.view_json(v, with_bundles=False) for v in items]
        if "q" in query:
            # a search lists the found views on their own, each a root of the drawer
            for item in items:
                item["parent"] = None
        self.reply(200, {"total": total, "items": items})

    def view(self, query, view_id):
        if not self.user():
            return
        view = self.state.views.get(int(view_id))
        if view is None:
            self.reply(404, {"detail": "Not found."})
        else:
            self.reply(200, self.state.view_json(view, with_children=False))

    def set_default_view(self, query, view_id):
        if not self.user():
            return
        if int(view_id) not in self.state.views:
            self.reply(404, {"detail": "Not found."})
            return
        if self.body().get("default"):
            with self.state.lock:
                self.state.default_view = int(view_id)
        self.reply(200, self.state.view_json(self.state.views[int(view_id)], with_bundles=False))

    def bundle_list(self, query):
        if self.user():
            total, items = page(list(self.state.bundles.values()), query)
            self.reply(200, {"total": total, "items": [self.state.bundle_json(b) for b in items]})

    def bundle(self, query, bundle_id):
        if self.user():
            bundle = self.state.bundles.get(int(bundle_id))
            if bundle is None:
                self.reply(404, {"detail": "Not found."})
            else:
                self.reply(200, self.state.bundle_json(bundle))

    def bundle_autostart(self, query, bundle_id):
        if not self.user():
            return
        bundle = self.state.bundles.get(int(bundle_id))
        if bundle is None:
            self.reply(404, {"detail": "Not found."})
            return
        with self.state.lock:
            bundle["autostart"] = bool(self.body().get("autostart"))
        self.reply(200, {"autostart": bundle["autostart"]})

    # ---- virtual devices, domains, notifications

    def definitions(self, query):
        if self.user():
            self.reply(200, {"total": len(self.state.definitions), "items": self.state.definitions})

    def instances(self, query):
        if self.user():
            self.reply(200, {"total": len(self.state.instances), "items": self.state.instances})

    def add_instance(self, query):
        if not self.user():
            return
        body = self.body()
        definition_id = int(body["definition_id"])
        definition = next(d for d in self.state.definitions if d["id"] == definition_id)
        with self.state.lock:
            instance = {"id": self.state.new_id(), "name": body["name"], "jid": body["jid"],
                        "definition_id": definition_id, "definition_name": definition["name"]}
            self.state.instances.append(instance)
        self.reply(201, instance)

    def delete_instance(self, query, instance_id):
        if not self.user():
            return
        with self.state.lock:
            before = len(self.state.instances)
            self.state.instances = [i for i in self.state.instances if i["id"] != int(instance_id)]
            found = len(self.state.instances) != before
        self.reply(204 if found else 404)

    def domains(self, query):
        if self.user():
            self.reply(200, {"total": len(self.state.seed["domains"]),
                             "items": [{"name": d} for d in self.state.seed["domains"]]})

    def notifications(self, query):
        total, items = page(self.state.notifications, query)
        self.reply(200, {"total": total, "items": items})

    def add_notification(self, query):
        body = self.body()
        feature = body.get("device_feature", {})
        device = self.state.devices.get(int(feature.get("device_id", 0)))
        with self.state.lock:
            notification_id = self.state.new_id()
            notification = {"id": notification_id, "jid": body.get("jid"),
                            "name": body.get("name"), "token": secrets.token_hex(8),
                            "definition": copy.deepcopy(self.state.definitions[0]),
                            "transports": [t.lower() for t in body.get("transports", [])],
                            "device_feature": {"device_id": feature.get("device_id"),
                                               "device_name": device["name"] if device else None,
                                               "feature": feature.get("feature")}}
            self.state.notifications.append(notification)
        self.reply(201, notification)

    def delete_notification(self, query, notification_id):
        with self.state.lock:
            before = len(self.state.notifications)
            self.state.notifications = [n for n in self.state.notifications if n["id"] != int(notification_id)]
            found = len(self.state.notifications) != before
        self.reply(204 if found else 404)

    def delegation(self, query):
        if self.user():
            self.reply(200, self.state.seed["delegation"])

    # ---- media extractor: a task runs in steps until completed, then serves its file

    def advance(self, task):
        steps = int((time.time() - task["created"]) / EXTRACTION_STEP_S)
        if steps < 4:
            task.update(status="running", progress=min(99, steps * 33))
        else:
            task.update(status="completed", progress=100, size="%d" % len(self.extraction(task)))

    @staticmethod
    def extraction(task):
        return ("extraction %s %s %s\n" % (task.get("cameraJid"), task.get("begin"), task.get("end"))).encode()

    def public(self, task):
        self.advance(task)
        return {k: v for k, v in task.items() if k != "created"}

    def create_task(self, query):
        if not self.user():
            return
        body = self.body()
        with self.state.lock:
            task_id = self.state.new_id()
            task = {"id": task_id, "begin": body.get("begin"), "end": body.get("end"),
                    "quality": body.get("quality", "low"), "cameraJid": body.get("cameraJid"),
                    "microphoneJid": body.get("microphoneJid"), "label": body.get("label"),
                    "displayName": body.get("label") or "Export %d" % task_id,
                    "filename": "/media/extractions/%d.mp4" % task_id, "created": time.time()}
            self.state.tasks[task_id] = task
        self.reply(201, self.public(task))

    def task_list(self, query):
        if self.user():
            total, items = page(sorted(self.state.tasks.values(), key=lambda t: -t["id"]), query)
            self.reply(200, {"total": total, "items": [self.public(t) for t in items]})

    def task(self, query, task_id):
        if self.user():
            task = self.state.tasks.get(int(task_id))
            self.reply(200, self.public(task)) if task else self.reply(404, {"detail": "Not found."})

    def delete_task(self, query, task_id):
        if self.user():
            with self.state.lock:
                found = self.state.tasks.pop(int(task_id), None) is not None
            self.reply(204 if found else 404)

    def extraction_file(self, query, task_id):
        task = self.state.tasks.get(int(task_id))
        if task is None or self.public(task)["status"] != "completed":
            self.reply(404, {"detail": "Not found."})
        else:
            self.reply(200, self.extraction(task), "video/mp4")

    # ---- pictures

    def picture(self, query, name):
        self.reply(200, png(colour_of(name)), "image/png")


ROUTES = [
    (r"api/jwt/?", "POST", Handler.jwt),
    (r"api/xmpp_configuration/?", "GET", Handler.xmpp_configuration),
    (r"users/?", "POST", Handler.users),
    (r"active-modules/?", "GET", Handler.active_modules),
    (r"rest/devices/?", "GET", Handler.device_list),
    (r"rest/devices/views/?", "GET", Handler.view_list),
    (r"rest/devices/views/(\d+)/?", "GET", Handler.view),
    (r"rest/devices/views/(\d+)/?", "POST", Handler.set_default_view),
    (r"rest/devices/bundles/?", "GET", Handler.bundle_list),
    (r"rest/devices/bundles/(\d+)/?", "GET", Handler.bundle),
    (r"rest/devices/bundles/(\d+)/autostart/?", "POST", Handler.bundle_autostart),
    (r"rest/devices/virtdefinitions/?", "GET", Handler.definitions),
    (r"rest/devices/virtinstances/?", "GET", Handler.instances),
    (r"rest/devices/virtinstances/?", "POST", Handler.add_instance),
    (r"rest/devices/virtinstances/(\d+)/?", "DELETE", Handler.delete_instance),
    (r"rest/import/domain/?", "GET", Handler.domains),
    (r"rest/device_notifications/instances/?", "GET", Handler.notifications),
    (r"rest/device_notifications/instances/?", "POST", Handler.add_notification),
    (r"rest/device_notifications/instances/(\d+)/?", "DELETE", Handler.delete_notification),
    (r"rest/extractor/?", "POST", Handler.create_task),
    (r"rest/extractor/?", "GET", Handler.task_list),
    (r"rest/extractor/(\d+)/?", "GET", Handler.task),
    (r"rest/extractor/(\d+)/?", "DELETE", Handler.delete_task),
    (r"media/extractions/(\d+)\.mp4", "GET", Handler.extraction_file),
    (r"static/delegation/config\.json", "GET", Handler.delegation),
    (r"(?:static/device/img|static/users|media/view_maps)/(?:bundle_icons/)?([\w.\-]+\.png)", "GET", Handler.picture),
]


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8089)
    parser.add_argument("--bind", default="127.0.0.1")
    parser.add_argument("--xmpp-host", default="127.0.0.1")
    parser.add_argument("--xmpp-port", type=int, default=5222)
    parser.add_argument("--seed", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"))
    parser.add_argument("--https-port", type=int)
    parser.add_argument("--cert")
    parser.add_argument("--key")
    args = parser.parse_args()
    with open(args.seed) as f:
        Handler.state = State(json.load(f), args.xmpp_host, args.xmpp_port)
    if args.https_port:
        secure = ThreadingHTTPServer((args.bind, args.https_port), Handler)
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(args.cert, args.key)
        secure.socket = context.wrap_socket(secure.socket, server_side=True)
        threading.Thread(target=secure.serve_forever, daemon=True).start()
        print("REST stand-in on https://%s:%d" % (args.bind, secure.server_port), flush=True)
    server = ThreadingHTTPServer((args.bind, args.port), Handler)
    print("REST stand-in on http://%s:%d" % (args.bind, server.server_port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
