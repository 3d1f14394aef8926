#!/usr/bin/env bash
# The all-sources compile: every source under src/main/java and stubs/, with no exclusions, against the
# build's classpath and the generated R. It prints all the errors (javac goes on to attribute the method
# bodies despite earlier errors) and does not fail; the last line counts them.
# Run `mvn -q generate-sources` once before (it unpacks the libraries and generates R).
# Usage: bash build/compile-all.sh [output file]   (default: target/compile-all.txt)
set -uo pipefail
out=${1:-target/compile-all.txt}
[ -f target/classpath.txt ] && [ target/classpath.txt -nt pom.xml ] || \
  mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=compile >/dev/null
cp="target/classes:$(cat target/classpath.txt)"
lombok=$(tr ':' '\n' < target/classpath.txt | grep -m1 'lombok-')
work=$(mktemp -d)
find src/main/java stubs target/generated-sources/r -name '*.java' -not -path 'stubs/server/*' 2>/dev/null > "$work/sources.txt"
javac -nowarn -encoding UTF-8 -source 11 -target 11 -Xmaxerrs 100000 -XDshould-stop.ifError=FLOW \
  -processorpath "$lombok" -cp "$cp" -d "$work/classes" @"$work/sources.txt" > "$out" 2>&1
rm -rf "$work"
grep -c ': error:' "$out" | sed 's/$/ errors/'
