#!/usr/bin/env bash
# Starts the app here: the stand-in Peas server (stubs/), then PhoneActivity under Robolectric
# (AppHost), which prints the screen's texts and writes target/screen.png; then stops the server.
set -euo pipefail
cd "$(dirname "$0")/.."
python3 stubs/peas_server.py &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 50); do (: > /dev/tcp/127.0.0.1/8787) 2>/dev/null && break; sleep 0.2; done
mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
