#!/usr/bin/env bash
# Stops the NexCall server stand-in that start.sh started (pid in stubs/.run/server.pid).
set -euo pipefail
cd "$(dirname "$0")"
PIDFILE=.run/server.pid
[ -f "$PIDFILE" ] || { echo "nexcall stub not running"; exit 0; }
pid="$(cat "$PIDFILE")"
if kill -0 "$pid" 2>/dev/null; then
  kill "$pid"
  for _ in $(seq 1 25); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
  kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
fi
rm -f "$PIDFILE"
echo "nexcall stub stopped"
