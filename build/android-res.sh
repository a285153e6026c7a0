#!/bin/bash
# Android side of the Maven build, run by exec-maven-plugin.
#   android-res.sh main BASEDIR TARGET PACKAGE FRAMEWORK_APK   (generate-sources)
#   android-res.sh test BASEDIR TARGET                         (generate-test-sources)
# Needs: Debian packages aapt and android-framework-res, unzip, perl.
set -euo pipefail
mode=$1; base=$2; target=$3
A=$target/aapt                     # work dir; aars-*.txt were written here by maven-dependency-plugin
B=$base/build

unpack() {  # unpack an .aar into $A/aar/<file name>/ and print that dir
  local f=$1 d=$A/aar/$(basename "$1" .aar)
  if [ ! -d "$d" ]; then mkdir -p "$d"; unzip -qo "$f" -d "$d"; fi
  echo "$d"
}
classes_into() {  # put an unpacked AAR's classes.jar and libs/*.jar on a class path directory
  local d=$1 out=$2
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
  done
  rm -f "$out"/META-INF/MANIFEST.MF "$out"/META-INF/*.SF "$out"/META-INF/*.RSA "$out"/META-INF/*.DSA
}
aars() { tr ':' '\n' < "$1" | grep '\.aar$' || true; }

if [ "$mode" = test ]; then
  # AARs only the tests use (androidx.test:monitor, espresso-idling-resource from Robolectric)
  mkdir -p "$target/test-classes"
  for f in $(aars "$A/aars-test.txt"); do
    grep -qxF "$f" <(aars "$A/aars-main.txt") && continue
    classes_into "$(unpack "$f")" "$target/test-classes"
  done
  exit 0
fi

pkg=$4; framework=$5; exclude=${6:-}
# the Kotlin/Java sources of the build: src/main/java less the pom's build.exclude list
rm -rf "$target/src-main"; cp -r "$base/src/main/java" "$target/src-main"
for pat in $exclude; do (cd "$target/src-main/${pkg//.//}" && rm -f $pat); done
if ! command -v aapt > /dev/null || [ ! -f "$framework" ]; then
  echo "android-res: needs Debian's aapt and $framework: run build/apt-deps.sh as root" >&2; exit 1
fi
src=$base/src/main
rjava=$src/java/${pkg//.//}/R.java
gen=$target/generated-sources/aapt
rm -rf "$A/aar" "$A/r" "$A/res-app" "$A/fw-extra" "$gen"
mkdir -p "$A/aar" "$A/r" "$gen" "$target/classes"

# 1. unpack the AARs (declaration order = overlay precedence), classes go to target/classes
resdirs=(); libs=()
for f in $(aars "$A/aars-main.txt"); do
  d=$(unpack "$f")
  classes_into "$d" "$target/classes"
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then resdirs+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -s "$d/R.txt" ]; then libs+=("$p=$d/R.txt"); fi
done

# 2. rewrite aapt2-only syntax of the library resources for aapt v1
perl "$B/aapt1-compat.pl" "$A"/aar/*/res

# 3. framework attrs/colors newer than API 29 (ids from API 35) as a second "android" package
mkdir -p "$A/fw-extra"
aapt package -f -x -M "$B/fw-extra/AndroidManifest.xml" -S "$B/fw-extra/res" -F "$A/fw-extra/fw-extra.apk"

# 4. app resources + public.xml pinning every id of the hand-written R.java
cp -r "$src/res" "$A/res-app"
# aapt v1 has no res/navigation type: each graph becomes an xml resource, and a values item of
# type "navigation" (which aapt v1 accepts) points at it, so R.navigation ids and @navigation/ work
if [ -d "$A/res-app/navigation" ]; then
  mkdir -p "$A/res-app/xml"
  { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    for f in "$A/res-app/navigation"/*.xml; do
      n=$(basename "$f" .xml); mv "$f" "$A/res-app/xml/navigation__$n.xml"
      echo "  <item type=\"navigation\" name=\"$n\">@xml/navigation__$n</item>"
    done
    echo '</resources>'; } > "$A/res-app/values/navigation-graphs.xml"
  rmdir "$A/res-app/navigation"
fi
move=$(perl "$B/r-tools.pl" plan-move "$rjava")      # e.g. "1:2" when R.java puts anim at 0x01
perl "$B/r-tools.pl" public-xml "$rjava" "$src/res" $move > "$A/res-app/values/public.xml"

# 5. compile: app res first, library res as overlays
assets=(); [ -d "$src/assets" ] && assets=(-A "$src/assets")
aapt package -f --auto-add-overlay \
  -M "$src/AndroidManifest.xml" -S "$A/res-app" "${resdirs[@]}" "${assets[@]}" \
  -I "$framework" -I "$A/fw-extra/fw-extra.apk" \
  -F "$A/resources.ap_" -J "$A/r" --output-text-symbols "$A" \
  > "$A/aapt.log" 2>&1 || { grep -v 'ResourceType W\|Package not found for resource #0101' "$A/aapt.log" >&2; exit 1; }
grep -iE '(^|: )error' "$A/aapt.log" >&2 || true
if [ -n "$move" ]; then
  java "$B/ArscTypeSwap.java" "$A/resources.ap_" ${move/:/ }
  perl "$B/r-tools.pl" swap-txt "$A/R.txt" "$move"
fi

# 6. the hand-written R.java must match; library R classes come from each AAR's R.txt
perl "$B/r-tools.pl" check "$rjava" "$A/R.txt"
perl "$B/r-tools.pl" lib-r "$A/R.txt" "$gen" "${libs[@]}"

# 7. Robolectric finds the compiled resources through this file on the test class path
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$src/AndroidManifest.xml
android_resource_apk=$A/resources.ap_
android_custom_package=$pkg
EOF
echo "android-res: $(( ${#resdirs[@]} / 2 )) library res dirs, $(( ${#libs[@]} )) library R classes, $(unzip -l "$A/resources.ap_" | tail -1 | awk '{print $2}') files in resources.ap_"
