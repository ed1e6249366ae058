#!/usr/bin/env bash
# Builds the project, starts the stand-in authorization server and API gateway (stubs/auth-server)
# on localhost:9000, waits until it listens, then runs the example web app in Jetty on
# localhost:8080 in the foreground. The stand-in stops when Jetty stops.
# TOKEN_SECONDS sets the access tokens' lifetime (60 by default).
set -euo pipefail
cd "$(dirname "$0")"

mvn -B -q install -DskipTests
mvn -B -q -f stubs/auth-server/pom.xml exec:java -Dexec.args="9000 ${TOKEN_SECONDS:-60}" &
stub=$!
trap 'kill $stub 2>/dev/null || true' EXIT

until (exec 3<>/dev/tcp/localhost/9000) 2>/dev/null; do
	kill -0 $stub 2>/dev/null || { echo "the stand-in server did not start" >&2; exit 1; }
	sleep 1
done

mvn -B -f example/pom.xml jetty:run
