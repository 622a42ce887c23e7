#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs to target/aars/{main,test}.
#   $1 = project basedir, $2 = build dir (target)
# Needs: apt-get install -y aapt android-framework-res   (aapt 10.0.0, framework-res of API 29)
set -euo pipefail
BASE=$1; T=$2
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || {
  echo "aapt/framework-res missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
JAR=${JAVA_HOME:+$JAVA_HOME/bin/}jar; command -v "$JAR" >/dev/null || JAR=jar
# extract zip $1 into dir $2: unzip if present (fast), else the JDK's jar (one JVM start per archive: ~10 s more)
x() { if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && "$JAR" xf "$1"); fi; }

# 1. AAR code: classes.jar (+ libs/*.jar) of main-scope AARs -> target/classes, of test-only AARs -> target/test-classes
explode_aars() { # $1 = dir of *.aar copied by maven-dependency-plugin -> one folder per AAR
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    d="${a%.aar}"; rm -rf "$d"; mkdir -p "$d"; x "$a" "$d"
    # aapt2-era values that aapt 1 rejects: <id name=x/> and format= on android: attr references
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
      # aapt2 allows forward references to ids of the same layout; aapt 1 needs @+id
      find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#="@id/#="@+id/#g' {} +
    fi
  done
}
unpack_classes() { # $1 = aar root, $2 = dest
  mkdir -p "$2"
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      if [ -f "$j" ]; then x "$j" "$2"; fi
    done
  done
  rm -rf "$2/META-INF/MANIFEST.MF"
}
explode_aars "$T/aars/main"; [ -d "$T/aars/test" ] && explode_aars "$T/aars/test"
unpack_classes "$T/aars/main" "$T/classes"
[ -d "$T/aars/test" ] && unpack_classes "$T/aars/test" "$T/test-classes"

# 2. Resources: one aapt run over the library's res + every AAR's res.
#    R.java for the library package and (--extra-packages) for every AAR that has resources.
RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for d in "$T"/aars/main/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
GEN="$T/generated-sources/r"; rm -rf "$GEN"; mkdir -p "$GEN"
AP="$T/resources.ap_"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FW" \
  "${RES_ARGS[@]}" \
  -J "$GEN" \
  --extra-packages "$EXTRA" \
  -F "$AP"

# 3. Robolectric "build system API" config (read from the test class path)
CFG="$T/test-classes/com/android/tools"; mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$AP
android_custom_package=com.teldevik.onboardinglib
PROPS
echo "android-build: $(echo "${PKGS[@]}" | wc -w) R packages, $(( ${#RES_ARGS[@]} / 2 )) res dirs -> $AP"
