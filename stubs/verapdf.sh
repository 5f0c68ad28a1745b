#!/bin/sh
# Stand-in for the veraPDF command line (setting bt.signer.verapdf): runs stubs/PdfaValidator.java
# with the served veraPDF library, which prints the report. The classpath is made once by Maven
# from the project's pom (test scope) and kept in target/stub-classpath.txt.
# Usage: stubs/verapdf.sh <pdf>
DIR=$(cd "$(dirname "$0")" && pwd)
CP="$DIR/../target/stub-classpath.txt"
[ -s "$CP" ] || mvn -q -B -f "$DIR/../pom.xml" dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$CP" >&2
exec java -cp "$(cat "$CP")" "$DIR/PdfaValidator.java" "$@"
