#!/bin/bash
# Compile-checks Kotlin: runs kotlinc over every Kotlin file of src/main/java and stubs/java (the
# Java files beside them are read for resolution) and prints the errors of the files or folders
# given (all errors when none is given). Usage: bash build-tools/kcheck.sh [PATH...]
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
M2="$HOME/.m2/repository"; V=2.2.21
KCP="$M2/org/jetbrains/kotlin/kotlin-compiler-embeddable/$V/kotlin-compiler-embeddable-$V.jar:$M2/org/jetbrains/kotlin/kotlin-stdlib/$V/kotlin-stdlib-$V.jar:$M2/org/jetbrains/kotlin/kotlin-script-runtime/$V/kotlin-script-runtime-$V.jar:$M2/org/jetbrains/kotlin/kotlin-reflect/$V/kotlin-reflect-$V.jar:$M2/org/jetbrains/kotlin/kotlin-daemon-embeddable/$V/kotlin-daemon-embeddable-$V.jar:$M2/org/jetbrains/intellij/deps/trove4j/1.0.20200330/trove4j-1.0.20200330.jar:$M2/org/jetbrains/annotations/13.0/annotations-13.0.jar:$M2/org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm/1.8.0/kotlinx-coroutines-core-jvm-1.8.0.jar"
CP="$(tr ':' '\n' < "$ROOT/target/classpath.txt" | grep -v '\.aar$' | paste -sd:):$ROOT/target/classes"
OUT=$(mktemp -d); SRC=$(mktemp -d)
# a copy of the tree without piece files (A.2.java) and the files kept out on purpose
(cd "$ROOT/src/main/java" && find . \( -name '*.java' -o -name '*.kt' \) ! -name '*.[0-9].java' ! -name '*.[0-9].kt' | sed 's#^\./##' | grep -vxF -f <(sed 's/#.*//; s/[[:space:]]*$//; /^$/d' "$ROOT/build-tools/keep-out.txt") | while read -r f; do mkdir -p "$SRC/$(dirname "$f")"; ln -s "$ROOT/src/main/java/$f" "$SRC/$f"; done)
java -Xmx6g -cp "$KCP" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -nowarn -jvm-target 17 -no-stdlib -no-reflect \
	-Xplugin="$M2/org/jetbrains/kotlin/kotlin-parcelize-compiler/$V/kotlin-parcelize-compiler-$V.jar" \
	-cp "$CP" -d "$OUT" "$SRC" "$ROOT/stubs/java" "$ROOT/target/generated-sources/r" 2>&1 | sed "s#$SRC/#src/main/java/#g" > "$OUT.log"
if [ $# -eq 0 ]; then grep -A2 ': error:' "$OUT.log"; else for p in "$@"; do p="${p#$ROOT/}"; grep -A2 "^$p[^ ]*: error:" "$OUT.log"; done; fi
echo "kotlin errors in all: $(grep -c ': error:' "$OUT.log")"
# keeps the classes for jcheck.sh (Java files that call Kotlin)
rm -rf "$ROOT/target/kotlin-all"; mv "$OUT" "$ROOT/target/kotlin-all"
rm -rf "$SRC" "$OUT.log"
