#!/usr/bin/env bash
# For the stand-in site: a self-signed certificate for its host names, and a PKCS12 trust store
# holding it for the JVM (stubs/certs, made on first use, never committed).
set -euo pipefail
cd "$(dirname "$0")" && mkdir -p certs && cd certs
rm -f key.pem cert.pem truststore.p12
openssl req -x509 -newkey rsa:2048 -nodes -keyout key.pem -out cert.pem -days 3650 -subj /CN=portal.example \
  -addext "subjectAltName=DNS:portal.example,DNS:social.example,DNS:app.social.example,DNS:localhost,IP:127.0.0.1" \
  -addext "basicConstraints=critical,CA:TRUE" -addext "extendedKeyUsage=serverAuth" 2>/dev/null
keytool -importcert -noprompt -alias stand-in-site -file cert.pem -keystore truststore.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
