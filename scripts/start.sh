#!/usr/bin/env bash
# Starts the app under Robolectric against the shop server stand-in; one user action a line on
# standard input (see README.md). An argument is opened as a deep link.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx3g \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
    com.brareza.pishgammobile.host.HostDriver "$@"
