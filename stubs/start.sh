#!/usr/bin/env bash
# Starts the NexCall server stand-in (server.js: a replacement for the servers the app calls, which
# can't be had here) in the background on 127.0.0.1: the own backend on $NEXCALL_STUB_PORT (8000),
# and the host names the app's code fixes on :80 (http) and :443 (https, self-signed).
# Makes, when missing, in stubs/.run/: the certificate (SANs = those host names), a Java trust store
# holding it, and a hosts file mapping the names to 127.0.0.1, for the test JVM:
#   -Djdk.net.hosts.file=stubs/.run/hosts -Djavax.net.ssl.trustStore=stubs/.run/truststore.jks
#   -Djavax.net.ssl.trustStorePassword=nexcall-stubs
# Writes the pid to .run/server.pid and the log to .run/server.log; waits until it answers.
set -euo pipefail
cd "$(dirname "$0")"
RUN=.run
STOREPASS=nexcall-stubs
NAMES=(www.veltanix.cn www.vendor.example api.service.example www.backend.example www.service.example)
PORT="${NEXCALL_STUB_PORT:-8000}"
mkdir -p "$RUN"

if [ -f "$RUN/server.pid" ] && kill -0 "$(cat "$RUN/server.pid")" 2>/dev/null; then
  echo "nexcall stub already running (pid $(cat "$RUN/server.pid"))"
  exit 0
fi

if [ ! -f "$RUN/server.crt" ] || [ "$(cat "$RUN/names" 2>/dev/null)" != "${NAMES[*]}" ]; then
  san="DNS:localhost,IP:127.0.0.1$(printf ',DNS:%s' "${NAMES[@]}")"
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=nexcall-stubs" \
    -addext "subjectAltName=$san" -addext "extendedKeyUsage=serverAuth" \
    -keyout "$RUN/server.key" -out "$RUN/server.crt" 2>/dev/null
  rm -f "$RUN/truststore.jks"
  echo "${NAMES[*]}" > "$RUN/names"
fi
if [ ! -f "$RUN/truststore.jks" ]; then
  keytool -importcert -noprompt -alias nexcall-stubs -file "$RUN/server.crt" \
    -keystore "$RUN/truststore.jks" -storetype JKS -storepass "$STOREPASS" >/dev/null 2>&1
fi
# The JVM resolves every name through this file alone, so localhost and this host are in it too.
{
  echo "127.0.0.1 localhost"
  echo "127.0.0.1 $(hostname)"
  for name in "${NAMES[@]}"; do echo "127.0.0.1 $name"; done
} > "$RUN/hosts"

[ -d node_modules/ws ] || npm ci --no-audit --no-fund --loglevel=error

nohup node server.js > "$RUN/server.log" 2>&1 &
echo $! > "$RUN/server.pid"

for _ in $(seq 1 50); do
  if node -e "require('http').get('http://127.0.0.1:$PORT/api/v1/templates', r => process.exit(r.statusCode === 200 ? 0 : 1)).on('error', () => process.exit(1))"; then
    echo "nexcall stub running (pid $(cat "$RUN/server.pid")), log $PWD/$RUN/server.log"
    exit 0
  fi
  if ! kill -0 "$(cat "$RUN/server.pid")" 2>/dev/null; then break; fi
  sleep 0.2
done
echo "nexcall stub did not start:" >&2
cat "$RUN/server.log" >&2
exit 1
