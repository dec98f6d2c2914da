#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied into target/aar
# and target/aar-test, puts their classes on the class path, and links the app's and the AARs'
# resources with Debian's aapt into R.java and the resource apk that Robolectric loads.
set -euo pipefail
top=$(pwd)
t=$top/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-x" "$t/generated-sources/aapt"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes" "$t/generated-sources/aapt" "$t/aapt"
res=()
pkgs=()

unpack() { # $1 the AAR, $2 where its classes go
  local dir
  dir=$t/aar-x/$(basename "$1" .aar)
  [ -d "$dir" ] && return 0
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$1")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$2" && jar xf "$jar")
  done
  rm -f "$2/META-INF/MANIFEST.MF"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt2-only <id name="x"/> items become the form that aapt reads
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
}

for aar in "$t"/aar/*.aar; do
  [ -f "$aar" ] && unpack "$aar" "$t/classes"
done
for aar in "$t"/aar-test/*.aar; do
  [ -f "$aar" ] && unpack "$aar" "$t/test-classes"
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -J "$t/generated-sources/aapt" ${extra:+--extra-packages "$extra"} \
  -F "$t/aapt/resources.ap_"
