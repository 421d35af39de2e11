#!/usr/bin/env bash
# Runs the example app (example/AmplyExample.kt) under Robolectric against the backend stand-in
# (stubs/backend), which this script starts on loopback and stops afterwards.
set -euo pipefail
cd "$(dirname "$0")/.."
bash install-aars.sh
mkdir -p target
work="$(mktemp -d target/example.XXXXXX)"
java stubs/backend/BackendStub.java --port 0 --port-file "$work/port" --uploads "$work/uploads" \
  --public-key pk_test_stub --secret-key sk_test_stub >"$work/backend.log" 2>&1 &
backend=$!
trap 'kill $backend 2>/dev/null || true' EXIT
for _ in $(seq 100); do [ -s "$work/port" ] && break; sleep 0.2; done
export AMPLY_BACKEND_URL="http://127.0.0.1:$(cat "$work/port")"
mvn -B -q -Pexample test
echo "== backend stand-in log ($work/backend.log)"
cat "$work/backend.log"
echo "== uploads kept in $work/uploads"
ls "$work/uploads"
