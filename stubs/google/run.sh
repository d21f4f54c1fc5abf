#!/bin/bash
# Stand-in for Google's Contacts service and sign-in, for runs of util.GoogleContactsUtil.
# Start: bash stubs/google/run.sh [port, default 3129]. Makes stubs/google/keystore.p12 (self-signed
# www.google.com, password standin) if missing, then runs java stubs/google/ContactsStandIn.java [port].
# Run the tool from the repository root with -Dhttps.proxyHost=localhost -Dhttps.proxyPort=3129
# -Djavax.net.ssl.trustStore=stubs/google/keystore.p12 -Djavax.net.ssl.trustStorePassword=standin
cd "$(dirname "$0")/../.." || exit 1
if [ ! -f stubs/google/keystore.p12 ]; then
	keytool -genkeypair -alias www.google.com -keyalg RSA -keysize 2048 -validity 3650 \
		-dname CN=www.google.com -ext san=dns:www.google.com -storetype PKCS12 \
		-keystore stubs/google/keystore.p12 -storepass standin -keypass standin || exit 1
fi
exec java stubs/google/ContactsStandIn.java "$@"
