#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars into target/classes, compiles the app's and the
# AARs' resources with aapt into target/res.apk and writes the R classes.
set -e
cd "$(dirname "$0")/target"
rm -rf aar gen && mkdir -p aar gen classes
res=() pkgs=()
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
# aapt 10 reads none of these newer constructs: each is rewritten in the unpacked copies.
find aar -path '*/res/*' -name '*.xml' | xargs perl -e '
  local $/; my %macro;
  for (@ARGV) { open my $h, "<", $_; my $t = <$h>; $macro{$1} = $2 while $t =~ /<macro name="(\w+)">([^<]*)</g }
  for my $f (@ARGV) {
    open my $h, "<", $f; my $t = <$h>; my $old = $t;
    $t =~ s/<macro [^>]*>[^<]*<\/macro>//g;
    $t =~ s/\@macro\/(\w+)/$macro{$1}/g;
    $t =~ s/<id name="(\w+)"\s*\/>/<item type="id" name="$1"\/>/g;
    $t =~ s/<dimen name="(\w+)">([\d.]+%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
    $t =~ s/<attr format="[^"]*" name="(android:\w+)"/<attr name="$1"/g;
    $t =~ s/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g;
    $t =~ s/\sandroid:lStar="[^"]*"//g;
    $t =~ s/\@android:color\/system_\w+/#808080/g;
    $t =~ s/"\@id\//"\@+id\//g if $f =~ /\/layout/;
    if ($t ne $old) { open $h, ">", $f; print $h $t }
  }'
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -J gen -F res.apk
# Each library reads its ids from an R of its own package: its nested classes extend the app's R.
sed -i 's/public static final class/public static class/' gen/com/galdano/nextv/R.java
classes=$(sed -n 's/^    public static class \(\w*\) {/\1/p' gen/com/galdano/nextv/R.java)
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  mkdir -p "gen/${p//.//}"
  { echo "package $p; public final class R {"
    for c in $classes; do echo "public static class $c extends com.galdano.nextv.R.$c {}"; done
    echo "}"; } > "gen/${p//.//}/R.java"
done
javac -nowarn -d classes $(find gen -name '*.java')
