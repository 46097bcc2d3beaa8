#!/usr/bin/env bash
# Starts every stand-in that the app reaches on this machine: the REST replacement (stubs/rest/server.py) on
# 127.0.0.1:8089, then prosody and the device stand-in (stubs/xmpp/start.sh).
#   stubs/start.sh [state-dir]
# All run in the background; their pids are in <state-dir>/*.pid (target/xmpp by default).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dir=$(mkdir -p "${1:-$here/../target/xmpp}" && cd "${1:-$here/../target/xmpp}" && pwd)
python3 "$here/rest/server.py" --port 8089 --xmpp-host 127.0.0.1 --xmpp-port 5222 > "$dir/rest.out" 2>&1 &
echo $! > "$dir/rest.pid"
bash "$here/xmpp/start.sh" "$dir"
