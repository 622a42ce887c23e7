#!/usr/bin/env bash
# The start: runs the stand-in server of stubs/ on 127.0.0.1:8765, where AppConstants' defaults
# point, then the example of example/, which starts HostActivity as a host app does and prints
# what it opens or hands back. Usage: bash start.sh [pId] [mCode]   (bash start.sh "" gives the refusal)
cd "$(dirname "$0")"
java stubs/StubServer.java &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/8765) 2>/dev/null && break; sleep 0.2; done
mvn -q -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false -DpId="${1-P100}" -DmCode="${2-M100}"
