#!/bin/sh
# generate-sources step (run by Maven): unpacks the AARs that Maven copied to target/aars,
# puts their classes into target/classes, packages all resources with aapt (v1) into
# target/app.apk and writes R.java for each library package into target/gen.
set -e
cd "$(dirname "$0")/target"
rm -rf aar gen classes; mkdir -p aar gen classes  # no stale library classes either
S= P=
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  [ ! -d "$d/res" ] || S="$S -S $d/res"
  [ ! -s "$d/R.txt" ] || P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
P=${P#:}
rm -rf aars  # copy-dependencies fills it afresh each build, so no stale versions stay
# R.java goes to each library package that has resources (R.txt); --custom-package keeps aapt
# from writing one for the app, whose hand-written R.java is committed.
aapt package -f --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res $S -F app.apk -m -J gen \
  --custom-package "${P%%:*}" --extra-packages "${P#*:}"
# The committed R.java must name the ids that aapt gave (public.xml): fail otherwise.
awk '/ class /{t=$5} / int /{sub(/;/,"",$6); printf "%s/%s 0x%x\n", t, $4, $6}' ../src/main/java/cn/rensario/classpilot/R.java | sort > r.ids
aapt dump resources app.apk | sed -n 's/.*spec resource \(0x[0-9a-f]*\) [^:]*:\([^:]*\):.*/\2 \1/p' | tr . _ | sort > apk.ids
! comm -23 r.ids apk.ids | grep . || { echo "R.java ids differ from app.apk"; exit 1; }
