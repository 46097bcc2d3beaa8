#!/usr/bin/env bash
# Starts every stand-in that the app reaches on this machine: the REST replacement (stubs/rest/server.py) on
# 127.0.0.1:8089 (HTTP) and 8443 (HTTPS), then prosody and the device stand-in (stubs/xmpp/start.sh), then the
# home's network announcing the REST replacement by mDNS (com.pelvalin.stubs.mdns.Announcer) from MDNS_ADDRESS
# (127.0.0.1 by default, on the loopback interface, where the multicast stays on this machine).
#   stubs/start.sh [state-dir]
# All run in the background; their pids are in <state-dir>/*.pid (target/xmpp by default). The TLS listener's
# certificate is <state-dir>/rest.crt, and <state-dir>/trust.p12 holds it as the test device's trusted one.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dir=$(mkdir -p "${1:-$here/../target/xmpp}" && cd "${1:-$here/../target/xmpp}" && pwd)
address=${MDNS_ADDRESS:-127.0.0.1}
openssl req -x509 -newkey rsa:2048 -nodes -days 3 -subj "/CN=$address" -addext "subjectAltName=IP:$address" \
    -keyout "$dir/rest.key" -out "$dir/rest.crt" 2>/dev/null
rm -f "$dir/trust.p12"
keytool -importcert -noprompt -alias rest -file "$dir/rest.crt" -keystore "$dir/trust.p12" -storepass changeit \
    -storetype PKCS12 >/dev/null 2>&1
python3 "$here/rest/server.py" --port 8089 --xmpp-host 127.0.0.1 --xmpp-port 5222 \
    --https-port 8443 --cert "$dir/rest.crt" --key "$dir/rest.key" > "$dir/rest.out" 2>&1 &
echo $! > "$dir/rest.pid"
bash "$here/xmpp/start.sh" "$dir"

# mDNS is multicast: the loopback interface carries it once it is marked so (root only).
if [ "$address" = 127.0.0.1 ]; then
    ip link set lo multicast on 2>/dev/null || echo "lo carries no multicast here: the server is not announced by mDNS"
fi
top=$(cd "$here/.." && pwd)
name=$(python3 -c 'import json,sys; print(json.load(open(sys.argv[1]))["domain"].split(".")[0])' "$here/rest/seed.json")
java -cp "$top/target/test-classes:$top/target/classes:$(cat "$top/target/test-classpath.txt")" \
    com.pelvalin.stubs.mdns.Announcer "$address" _https._tcp "$name" 8443 > "$dir/mdns.out" 2>&1 &
echo $! > "$dir/mdns.pid"
for i in $(seq 1 50); do
    grep -q "Announced" "$dir/mdns.out" 2>/dev/null && break
    sleep 0.2
done
echo "mDNS: $(grep -h Announced "$dir/mdns.out" || echo "nothing announced")"
