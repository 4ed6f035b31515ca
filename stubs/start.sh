#!/usr/bin/env bash
# Starts the launcher against the stand-ins: builds the jar when it is missing, starts
# stubs/StandIns.java on 127.0.0.1 (PORT, default 8765), lays out a working folder (run/) that holds
# the game-client stand-in in system/, then runs the launcher there with its settings pointed at
# the stand-ins. Closing the launcher stops the stand-ins. Extra arguments go to the launcher's JVM.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT="${PORT:-8765}"
[ -f target/launcher.jar ] || mvn -q -DskipTests package
# The keys exist only for this run: both sides read the same settings.
KEY="$(od -An -N12 -tx1 /dev/urandom | tr -d ' \n')"
BOT="$(od -An -N12 -tx1 /dev/urandom | tr -d ' \n')"
java -Dserverlist.token="$KEY" -Ddiscord.token="$BOT" stubs/StandIns.java "$PORT" &
STANDINS=$!
trap 'kill $STANDINS 2>/dev/null' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; do kill -0 $STANDINS; sleep 0.2; done
mkdir -p run/system
cp stubs/system/L2.exe run/system/L2.exe
cd run
java -Dserverlist.url="http://127.0.0.1:$PORT/api/getServers" -Dserverlist.token="$KEY" \
     -Ddiscord.api="http://127.0.0.1:$PORT/api/v10" -Ddiscord.token="$BOT" \
     -Dkick.api="http://127.0.0.1:$PORT/api/v1/channels/" "$@" -jar ../target/launcher.jar
