#!/usr/bin/env bash
# Run by Maven before compiling: puts the classes of the AARs in target/aars into target/classes,
# and compiles src/main/res with theirs by Debian's aapt into target/resources.ap_ (the table that
# Robolectric loads) and the libraries' R classes in target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar generated-sources/r
mkdir -p aar classes generated-sources/r
res=()
packages=()
for file in aars/*.aar; do
    dir=aar/$(basename "$file" .aar)
    unzip -qo "$file" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d classes; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    # androidx.recyclerview's R is checked in under src/main/java.
    if [ "$package" != androidx.recyclerview ]; then packages+=("$package"); fi
done
# aapt 1 reads neither <id name="x"/> nor android:lStar (API 31): give both the forms it reads.
find aar -path '*/res/values*' -name '*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|g' {} +
aapt package -f -m --auto-add-overlay \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/r -F resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The checked-in R of the app stands in its place.
rm generated-sources/r/com/example/bs10viewer/R.java
