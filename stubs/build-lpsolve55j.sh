#!/usr/bin/env bash
# Builds stubs/native/liblpsolve55j.so, the stand-in JNI glue of lp_solve (stubs/src/main/c), against
# this machine's JDK and Debian's lp_solve engine. Programs find it with
# -Djava.library.path=<project>/stubs/native.
set -euo pipefail
cd "$(dirname "$0")"

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
engine_dir=$(dirname "$(dpkg -L lp-solve | grep '/liblpsolve55\.so$')")
include_dir=$(dpkg -L liblpsolve55-dev | grep '/lpsolve$' | head -n 1)

mkdir -p native
gcc -shared -fPIC -O2 -Wall \
  -I"$java_home/include" -I"$java_home/include/linux" -I"$include_dir" \
  src/main/c/lpsolve55j.c \
  -L"$engine_dir" -llpsolve55 -Wl,-rpath,"$engine_dir" \
  -o native/liblpsolve55j.so
