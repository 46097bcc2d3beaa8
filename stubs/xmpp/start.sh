#!/usr/bin/env bash
# Starts the XMPP side of the app on this machine: prosody with the users of stubs/rest/seed.json, then the device
# and service stand-in (com.pelvalin.stubs.xmpp.Component, built with the tests) as prosody's external component.
#   stubs/xmpp/start.sh [state-dir] [c2s-port] [component-port]
# Both run in the background as processes of this checkout; their pids are in <state-dir>/*.pid.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
top=$(cd "$here/../.." && pwd)
dir=$(mkdir -p "${1:-$top/target/xmpp}" && cd "${1:-$top/target/xmpp}" && pwd)
c2s=${2:-5222}
componentPort=${3:-5347}
seed="$top/stubs/rest/seed.json"
domain=$(python3 -c 'import json,sys; print(json.load(open(sys.argv[1]))["domain"])' "$seed")
component=$(python3 -c 'import json,sys; print(json.load(open(sys.argv[1]))["component"])' "$seed")
secret=component-secret

mkdir -p "$dir/data"
openssl req -x509 -newkey rsa:2048 -nodes -days 3 -subj "/CN=$domain" \
    -keyout "$dir/domain.key" -out "$dir/domain.crt" 2>/dev/null
sed -e "s|@DIR@|$dir|g; s|@DOMAIN@|$domain|g; s|@COMPONENT@|$component|g; s|@C2S_PORT@|$c2s|g" \
    -e "s|@COMPONENT_PORT@|$componentPort|g; s|@SECRET@|$secret|g" "$here/prosody.cfg.lua" > "$dir/prosody.cfg.lua"

python3 -c 'import json,sys; [print(u["username"], u["xmpp_password"]) for u in json.load(open(sys.argv[1]))["users"]]' "$seed" |
while read -r user password; do
    prosodyctl --config "$dir/prosody.cfg.lua" register "$user" "$domain" "$password" >/dev/null
done

prosody --config "$dir/prosody.cfg.lua" > "$dir/prosody.out" 2>&1 &
echo $! > "$dir/prosody.pid.start"
for i in $(seq 1 50); do
    (echo > "/dev/tcp/127.0.0.1/$componentPort") 2>/dev/null && break
    sleep 0.2
done

if [ ! -f "$top/target/test-classpath.txt" ]; then
    (cd "$top" && mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt >/dev/null)
fi
java -cp "$top/target/test-classes:$top/target/classes:$(cat "$top/target/test-classpath.txt")" \
    com.pelvalin.stubs.xmpp.Component 127.0.0.1 "$componentPort" "$component" "$secret" "$seed" \
    > "$dir/component.out" 2>&1 &
echo $! > "$dir/component.pid"
for i in $(seq 1 50); do
    grep -q "Component ready" "$dir/component.out" 2>/dev/null && break
    sleep 0.2
done
echo "prosody on 127.0.0.1:$c2s (domain $domain), component $component ready"
