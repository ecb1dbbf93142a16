#!/usr/bin/env bash
# Starts the stand-in site (stubs/server.js) on 127.0.0.1:443, runs the given command, and stops
# the stand-in again. Usage: stubs/run.sh COMMAND [ARGS...]
set -u
D="$(cd "$(dirname "$0")" && pwd)"
[ -f "$D/certs/truststore.p12" ] || "$D/make-certs.sh" || exit 1
[ -d "$D/node_modules/socket.io" ] || (cd "$D" && npm ci --no-audit --no-fund --silent) || exit 1
node "$D/server.js" > "$D/server.log" 2>&1 &
PID=$!
trap 'kill $PID 2>/dev/null' EXIT
until curl -sf --cacert "$D/certs/cert.pem" --resolve portal.example:443:127.0.0.1 https://portal.example/stub/health >/dev/null; do
  kill -0 $PID 2>/dev/null || { cat "$D/server.log"; exit 1; }
  sleep 0.2
done
"$@"
