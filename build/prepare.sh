#!/usr/bin/env bash
# Run by the Maven build (pom.xml) with the build folder as its argument. Does what an Android
# build does for a library's dependencies, and builds the engine:
# 1. every AAR's classes.jar, unpacked into aar-classes so javac and surefire can use them;
# 2. each AAR's R class, made from its R.txt and its manifest's package (ids not final, as for a
#    library), compiled into the same folder;
# 3. the engine, libwtgen_synth, with cmake into native/.
set -euo pipefail
out=$(realpath "$1")
classes=$out/aar-classes r=$out/r-sources
rm -rf "$classes" "$r" && mkdir -p "$classes" "$r"
for aar in "$out"/aars/*.aar; do
  unzip -p "$aar" classes.jar > "$out/classes.jar"
  unzip -q -o "$out/classes.jar" -d "$classes"
  package=$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)
  mkdir -p "$r/${package//.//}"
  { unzip -p "$aar" R.txt 2>/dev/null || true; } | awk -v package="$package" '
    { line = $1 == "int[]" ? "int[] " $3 " = " substr($0, index($0, "{")) : "int " $3 " = " $4
      body[$2] = body[$2] "\n    public static " line ";" }
    END { print "package " package ";\npublic final class R {"
          for (type in body) print "  public static final class " type " {" body[type] "\n  }"
          print "}" }' > "$r/${package//.//}/R.java"
done
rm -rf "$out/classes.jar" "$classes/META-INF"
javac -nowarn -d "$classes" $(find "$r" -name R.java)
export JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
cmake -S src/main/cpp -B "$out/cmake" -DCMAKE_BUILD_TYPE=Release \
  -DCMAKE_LIBRARY_OUTPUT_DIRECTORY="$out/native" > /dev/null
cmake --build "$out/cmake" > /dev/null
