#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that Maven copied into
# target/aars, merges their classes into target/aar-classes, makes R and the resource apk with
# aapt, and writes the kotlinc class paths (target/main.args, target/test.args).
set -euo pipefail
target=$1; android_jar=$2
base=$(dirname "$target")
rm -rf "$target/aar-x" "$target/aar-classes" "$target/generated-sources/r"
mkdir -p "$target/aar-x" "$target/aar-classes" "$target/generated-sources/r"
res=(); packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-x/$name"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$dir/jar"
    for module in "$dir"/jar/META-INF/*.kotlin_module; do
      [ -f "$module" ] && mv "$module" "$dir/jar/META-INF/$name-$(basename "$jar" .jar)-$(basename "$module")"
    done
    cp -r "$dir/jar/." "$target/aar-classes/"
    rm -rf "$dir/jar"
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$android_jar" \
  -S "$base/src/main/res" "${res[@]}" \
  --custom-package com.talrivo.smarttimer.app --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
printf -- '-classpath\n%s:%s\n' "$(cat "$target/main.cp")" "$target/aar-classes" > "$target/main.args"
printf -- '-classpath\n%s:%s:%s\n' "$target/classes" "$(cat "$target/test.cp")" "$target/aar-classes" > "$target/test.args"
