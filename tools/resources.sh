#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that dependency:copy fetched,
# puts their classes on the class path, compiles the app's and the AARs' resources with Debian's
# aapt (1) into the resources apk that Robolectric reads, and generates the libraries' R classes.
# The app's own R is src/main/java/com/obvaro/printer/R.java, pinned by res/values/public.xml.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || {
  echo "aapt and android-framework-res are needed: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# Each AAR: unpack once; its classes (and bundled jars) go into the main or the test classes.
unpack() { # <aar dir> <classes dir>
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    d="${aar%.aar}"
    [ -d "$d" ] || { mkdir -p "$d"; unzip -q -o "$aar" -d "$d"; }
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
}
unpack $T/aar $T/classes
unpack $T/aar-test $T/test-classes
rm -f $T/classes/META-INF/MANIFEST.MF $T/test-classes/META-INF/MANIFEST.MF

# aapt 1 reads none of aapt2's forms: rewrite them in a copy of each AAR's res/.
rm -rf $T/aar-res && mkdir -p $T/aar-res
macros=$T/aar-res/macros.sed
: > "$macros"
cat $T/aar/*/res/values*/*.xml 2>/dev/null |
  perl -ne 'while (/<macro name="([^"]+)">([^<]*)<\/macro>/g) { print "s|\@macro/$1\\b|$2|g\n" }' >> "$macros"
res_args=() pkgs=()
for d in $T/aar/*/; do
  [ -d "$d/res" ] || continue
  name=$(basename "$d")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  out=$T/aar-res/$name
  mkdir -p "$out"
  for sub in "$d"/res/*/; do
    q=$(basename "$sub")
    # Folders for API 31 and up use API 31 colours that framework-res (API 29) lacks.
    [[ "$q" =~ -v(3[1-9]|[4-9][0-9])($|-) ]] && continue
    cp -r "$sub" "$out/"
  done
  find "$out" -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
    s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
    s/<macro name="[^"]+">[^<]*<\/macro>//g;
    s/<dimen name="([^"]+)">([0-9.]+%)<\/dimen>/<item type="dimen" name="$1" format="fraction">$2<\/item>/g;
    s/<attr format="[^"]*" name="(android:[^"]+)"\s*\/>/<attr name="$1"\/>/g;
    s/<attr name="(android:[^"]+)" format="[^"]*"\s*\/>/<attr name="$1"\/>/g;
    s/\s+android:lStar="[^"]*"//g;
    s/<attr name="android:lStar"\s*\/>//g;
    s/<item name="android:lStar">[^<]*<\/item>//g;
  '
  find "$out" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i 's/"@id\//"@+id\//g'
  find "$out" -name '*.xml' -print0 | { xargs -0 -r grep -l '@macro/' || true; } | xargs -r sed -i -f "$macros"
  res_args+=(-S "$out")
done

gen=$T/generated-sources/aapt
rm -rf "$gen" && mkdir -p "$gen"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^com.obvaro.printer$' | paste -sd: -)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$gen" -F $T/resources.apk
rm -f "$gen/com/obvaro/printer/R.java"
# androidx.core reads ColorStateListItem_android_lStar (API 31's android:lStar, 0x01010647), which
# aapt 1 could not declare against framework-res 29: put it back into the styleable, in id order.
find "$gen" -name R.java -print0 | xargs -0 perl -0pi -e '
  s/(int\[\] ColorStateListItem = \{\s*0x010101a5, 0x0101031f),/$1, 0x01010647,/;
  s/(ColorStateListItem_alpha = )2;/${1}3;/;
  s/(ColorStateListItem_lStar = )3;/${1}4;\n        public static final int ColorStateListItem_android_lStar = 2;/;
'

# Robolectric's binary resources.
cfg=$T/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.obvaro.printer
PROPS
