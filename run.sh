#!/usr/bin/env bash
# Builds the provider jar if needed, puts it into the Keycloak distribution unpacked under target/,
# starts the stand-ins of stubs/ in the background, then Keycloak on http://localhost:8080 (admin/admin).
set -euo pipefail
cd "$(dirname "$0")"

KC_HOME=target/keycloak-26.5.6
jar() { ls target/olvid-keycloak-provider-*.jar 2>/dev/null | head -n 1; }

# `package` builds the jar and unpacks the distribution.
if [ -z "$(jar)" ] || [ ! -x "$KC_HOME/bin/kc.sh" ] || [ -n "$(find src pom.xml -newer "$(jar)" -print -quit)" ]; then
    mvn -B -q package -DskipTests
fi

rm -f "$KC_HOME"/providers/olvid-keycloak-provider-*.jar
cp "$(jar)" "$KC_HOME/providers/"

if [ -f stubs/OlvidServerStub.java ]; then
    java stubs/OlvidServerStub.java 8090 &
    STUB_PID=$!
    trap 'kill "$STUB_PID" 2>/dev/null || true' EXIT
    echo "Messaging server stand-in on http://127.0.0.1:8090 (pid $STUB_PID)"
fi

export KC_BOOTSTRAP_ADMIN_USERNAME="${KC_BOOTSTRAP_ADMIN_USERNAME:-admin}"
export KC_BOOTSTRAP_ADMIN_PASSWORD="${KC_BOOTSTRAP_ADMIN_PASSWORD:-admin}"
"$KC_HOME/bin/kc.sh" start-dev --http-port=8080 --spi-theme-selector--provider=OlvidThemeSelector
