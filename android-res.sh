#!/bin/bash
# Build step for plain Maven (no Android Gradle plugin): unpacks the AARs that pom.xml copied to
# target/aars (classes into target/classes, test AARs into target/test-classes), then runs Debian's
# aapt over the app's res and the libraries' res: R.java for the app and every library package, and
# target/resources.ap_, the resource apk that Robolectric loads.
set -e
cd "$(dirname "$0")/target" && T="$PWD"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
unpack() { # $1: folder of .aar files, $2: class output folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    dir="${aar%.aar}"
    [ -d "$dir" ] && continue
    mkdir -p "$dir" && (cd "$dir" && jar xf "../$(basename "$aar")")
    # aapt2-only forms that Debian's aapt (aapt1) refuses: <id> tags, formats on android: attrs
    # and ids a layout names before it declares them; resources for API 30+ need a newer framework
    rm -rf "$dir"/res/*-v3[0-9]*
    for v in "$dir"/res/values*/*.xml; do
      [ -f "$v" ] && sed -i -E 's#<id name=#<item type="id" name=#g; s#<attr format="[^"]*" name="android:#<attr name="android:#g; s#<attr name="android:lStar"/>##g; s#<dimen name="([^"]*)">([0-9]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' "$v"
    done
    for v in "$dir"/res/layout*/*.xml; do
      [ -f "$v" ] && sed -i 's#"@id/#"@+id/#g' "$v"
    done
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$j" ] && (cd "$2" && jar xf "$T/$j")
    done
  done
  rm -rf "$2/META-INF"
}
unpack aars classes
unpack test-aars test-classes
res=(); pkgs=()
for dir in aars/*/; do
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); pkgs+=("$pkg"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
mkdir -p generated-sources/r
aapt package -f -m -J generated-sources/r -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I "$FRAMEWORK" --auto-add-overlay --extra-packages "$extra" -F resources.ap_
