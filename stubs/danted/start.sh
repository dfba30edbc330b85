#!/bin/sh
# Starts the messenger's SOCKS proxies (Debian dante-server, installed beforehand) on localhost:
# 1080 SOCKS4 + SOCKS5 without authentication, 1081 SOCKS5 with username/password (system user
# socksuser, password sockspass, created here if missing; needs root) and SOCKS4 without.
# Logs: /tmp/danted-NAME.log. Stop: kill $(cat /tmp/danted-*.pid)
dir=$(cd "$(dirname "$0")" && pwd)
id socksuser >/dev/null 2>&1 || { useradd -M -s /usr/sbin/nologin socksuser && echo socksuser:sockspass | chpasswd; } || exit 1
for name in open auth; do
	pid=/tmp/danted-$name.pid
	if [ -f $pid ] && kill -0 "$(cat $pid)" 2>/dev/null; then continue; fi
	/usr/sbin/danted -D -f "$dir/$name.conf" -p $pid || exit 1
done
sleep 1
