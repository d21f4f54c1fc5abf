#!/bin/bash
# Starts the stand-in for the bill-data server: Apache Jena Fuseki on port 3030 (PORT overrides)
# serving every *.ttl file of this folder (data.ttl, legislators.ttl, ...) as the dataset /bills,
# i.e. the SPARQL endpoint http://localhost:3030/bills/sparql that the web app reads
# (NHOntologyClientInterface.billServerURL, or the system property billserver.url).
# Runs in the foreground; stop it with Ctrl-C (or kill its pid).
set -e
HERE="$(cd "$(dirname "$0")" && pwd)"
PORT="${PORT:-3030}"
CP_FILE="$HERE/target/classpath.txt"
if [ ! -s "$CP_FILE" ] || [ "$HERE/pom.xml" -nt "$CP_FILE" ]; then
	mvn -q -B -f "$HERE/pom.xml" dependency:build-classpath -Dmdep.outputFile="$CP_FILE"
fi
FILES=()
for f in "$HERE"/*.ttl; do
	[ -e "$f" ] && FILES+=(--file "$f")
done
if [ ${#FILES[@]} -eq 0 ]; then
	echo "no .ttl files in $HERE" >&2
	exit 1
fi
exec java -cp "$(cat "$CP_FILE")" org.apache.jena.fuseki.main.cmds.FusekiMainCmd --port "$PORT" "${FILES[@]}" /bills
