#!/bin/sh
# Builds the stand-in for the offline engine (libmidos-ac.so) with the machine's gcc.
# Usage: sh stubs/native/build.sh [OUTPUT_DIR]   (default: target/native under the project)
# Tests and the start load it through -Djava.library.path=OUTPUT_DIR.
set -e
HERE="$(cd "$(dirname "$0")" && pwd)"
OUT="${1:-$HERE/../../target/native}"
JH="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}"
mkdir -p "$OUT"
gcc -shared -fPIC -O2 -Wall -std=gnu99 -I"$JH/include" -I"$JH/include/linux" \
	-o "$OUT/libmidos-ac.so" "$HERE/midos_ac_stub.c" -lm
