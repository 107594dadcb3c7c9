#!/usr/bin/env bash
# The start: builds, then runs the app's launcher activity under Robolectric (its host here)
# against the backend's stand-in, driven from this console (see StartApp).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath \
    -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:target/test-aar-classes:$(cat target/classpath.txt)" \
    com.zalroren.partner.StartApp
