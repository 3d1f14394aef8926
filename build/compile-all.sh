#!/usr/bin/env bash
# The all-sources compile: every source under src/main/java and stubs/, with no exclusions, against the
# build's classpath and the generated R. It prints all the errors and does not fail; the last line counts them.
# Run `mvn -q generate-sources` once before (it unpacks the libraries and generates R).
# Usage: bash build/compile-all.sh [output file]   (default: target/compile-all.txt)
set -uo pipefail
out=${1:-target/compile-all.txt}
mkdir -p target/compile-all
[ -f target/classpath.txt ] && [ target/classpath.txt -nt pom.xml ] || \
  mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=compile >/dev/null
cp="target/classes:$(cat target/classpath.txt)"
lombok=$(tr ':' '\n' < target/classpath.txt | grep -m1 'lombok-')
find src/main/java stubs target/generated-sources/r -name '*.java' 2>/dev/null > target/compile-all/sources.txt
javac -nowarn -encoding UTF-8 -source 11 -target 11 -Xmaxerrs 100000 -proc:full -processorpath "$lombok" \
  -cp "$cp" -d target/compile-all/classes @target/compile-all/sources.txt > "$out" 2>&1
grep -c ': error:' "$out" | sed 's/$/ errors/'
