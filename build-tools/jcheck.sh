#!/bin/bash
# Compile-checks the given Java files (and what they reference) against the libraries and the
# generated R, into a temp dir. Usage: bash build-tools/jcheck.sh FILE_OR_DIR...
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
[ -f "$ROOT/target/classpath.txt" ] || { echo "run mvn generate-sources first" >&2; exit 2; }
CP="$ROOT/target/kotlin-all:$ROOT/target/classes:$(tr ':' '\n' < "$ROOT/target/classpath.txt" | grep -v '\.aar$' | paste -sd:)"
OUT=$(mktemp -d)
FILES=()
for a in "$@"; do
	if [ -d "$a" ]; then while IFS= read -r f; do FILES+=("$f"); done < <(find "$a" -name '*.java' ! -name '*.[0-9].java'); else FILES+=("$a"); fi
done
javac -XDshould-stop.ifError=FLOW -nowarn -Xmaxerrs 100000 -encoding UTF-8 -proc:none -implicit:none -d "$OUT" -cp "$CP" \
	-sourcepath "$ROOT/src/main/java:$ROOT/stubs/java:$ROOT/target/generated-sources/r" "${FILES[@]}" 2>&1 | grep -v '^Note:'
rc=${PIPESTATUS[0]}
rm -rf "$OUT"
exit $rc
