#!/usr/bin/env bash
# Run by exec-maven-plugin at generate-sources (after maven-dependency-plugin copied every AAR into
# target/aar-files/); each AAR is unzipped into target/aars/<artifactId>-<version>/, then
#  1. aapt compiles src/main/res TOGETHER WITH every AAR's res/ (app first = highest priority),
#     writes R.java for the app package and for every AAR package (--extra-packages) into
#     target/generated-sources/r, and the packaged resources into target/resources.ap_
#  2. every AAR's classes.jar (and libs/*.jar) is extracted into target/classes, so it is on the
#     compile and the test class path (Maven does not put type=aar dependencies on any class path).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
AARS=$T/aars
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=src/main/AndroidManifest.xml
JAR="${JAVA_HOME:+$JAVA_HOME/bin/}jar"

command -v "$AAPT" >/dev/null || { echo "aapt not found: run scripts/install-tools.sh" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: run scripts/install-tools.sh" >&2; exit 1; }

res_args=()
[ -d src/main/res ] && res_args+=(-S src/main/res)
asset_args=()
[ -d src/main/assets ] && asset_args+=(-A src/main/assets)
pkgs=()
mkdir -p "$T/classes" "$T/generated-sources/r"
shopt -s nullglob
# pre-AndroidX AARs (material-dialogs, materialprogressbar, swipelayout) go through Jetifier first
JETIFY=(core-0.9.6.0 library-1.4.2 library-1.2.0)
for n in "${JETIFY[@]}"; do
  a="$T/aar-files/$n.aar"; j="$T/jetified/$n.aar"
  [ -f "$a" ] || continue
  if [ ! -f "$j" ] || [ "$a" -nt "$j" ]; then
    if [ ! -f "$T/jetifier.cp" ]; then
      mvn -B -q -f scripts/jetifier-pom.xml dependency:build-classpath -Dmdep.outputFile="$PWD/$T/jetifier.cp" >&2
    fi
    mkdir -p "$T/jetified"
    "${JAVA_HOME:+$JAVA_HOME/bin/}java" -cp "$(cat "$T/jetifier.cp")" scripts/Jetify.java "$a" "$j"
  fi
  cp "$j" "$a"; touch -r "$j" "$a"
done
for a in "$T"/aar-files/*.aar; do
  d="$AARS/$(basename "$a" .aar)"
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && "$JAR" xf "$OLDPWD/$a")
    # aapt 1 does not know the <id name="x"/> shorthand (lifecycle >= 2.3, savedstate >= 1.1, ...)
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec \
        sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
done
for d in "$AARS"/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
  fi
  if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/^\(.*[[:space:]]\)\{0,1\}package="\([^"]*\)".*/\2/p' "$d/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    (cd "$T/classes" && "$JAR" xf "$OLDPWD/$j")
  done
done
rm -rf "$T/classes/META-INF/MANIFEST.MF"

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -f "$T/resources.ap_"
set -x
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" "${asset_args[@]}" \
  --extra-packages "$extra" \
  -J "$T/generated-sources/r" \
  --output-text-symbols "$T" \
  -F "$T/resources.ap_"
