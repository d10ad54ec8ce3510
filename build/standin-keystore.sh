#!/usr/bin/env bash
# Makes the key of the Google web APIs stand-in (stubs/server) and a trust store with its certificate,
# which the test and start JVMs trust (surefire's argLine). Run by Maven in generate-test-resources.
set -euo pipefail
dir=$1 ks=$1/standin-key.p12 ts=$1/standin-trust.p12
[ -f "$ts" ] && exit 0
mkdir -p "$dir"; rm -f "$ks"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=maps.googleapis.com \
  -ext SAN=dns:maps.googleapis.com,dns:localhost -storetype PKCS12 -keystore "$ks" -storepass standin -keypass standin
keytool -exportcert -alias standin -keystore "$ks" -storepass standin -rfc -file "$dir/standin.crt"
keytool -importcert -noprompt -alias standin -file "$dir/standin.crt" -storetype PKCS12 -keystore "$ts" -storepass standin
