#!/usr/bin/env bash
# Installs (when missing), starts and stops the servers the component talks to, all on loopback:
# memcached on 11211, Redis instances on 6379 and 6380, and a Redis cluster of three masters on
# 7000-7002 with the password REDIS_PASSWORD.
#   bash servers.sh start | stop | test   (test: start, mvn test, stop; exits with mvn's status)
set -u
cd "$(dirname "$0")"
DIR=${DCACHE_SERVERS_DIR:-/tmp/dcache-servers}
PASS=REDIS_PASSWORD
CLUSTER="7000 7001 7002"

install() {
	command -v redis-server >/dev/null && command -v memcached >/dev/null && return
	apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq redis-server memcached >/dev/null
}

stop() {
	for port in 6379 6380; do redis-cli -p $port shutdown nosave >/dev/null 2>&1; done
	for port in $CLUSTER; do redis-cli -p $port -a $PASS --no-auth-warning shutdown nosave >/dev/null 2>&1; done
	if [ -f "$DIR/memcached.pid" ]; then
		pid=$(cat "$DIR/memcached.pid")
		kill "$pid" 2>/dev/null
		while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
	fi
	rm -rf "$DIR"
	return 0
}

start() {
	install || return 1
	stop
	mkdir -p "$DIR"
	memcached -d -l 127.0.0.1 -p 11211 -U 0 -u root -P "$DIR/memcached.pid" || return 1
	for port in 6379 6380; do
		redis-server --bind 127.0.0.1 --port $port --daemonize yes --dir "$DIR" --save '' \
			--pidfile "$DIR/$port.pid" --logfile "$DIR/$port.log" || return 1
	done
	for port in $CLUSTER; do
		redis-server --bind 127.0.0.1 --port $port --daemonize yes --dir "$DIR" --save '' \
			--pidfile "$DIR/$port.pid" --logfile "$DIR/$port.log" --cluster-enabled yes \
			--cluster-config-file "nodes-$port.conf" --requirepass $PASS --masterauth $PASS || return 1
	done
	until (echo version >/dev/tcp/127.0.0.1/11211) 2>/dev/null; do sleep 0.2; done
	for port in 6379 6380 $CLUSTER; do
		until redis-cli -p $port -a $PASS --no-auth-warning ping >/dev/null 2>&1; do sleep 0.2; done
	done
	redis-cli -a $PASS --no-auth-warning --cluster create $(for p in $CLUSTER; do echo 127.0.0.1:$p; done) \
		--cluster-replicas 0 --cluster-yes >"$DIR/cluster-create.log" || { cat "$DIR/cluster-create.log"; return 1; }
	for port in $CLUSTER; do
		until redis-cli -p $port -a $PASS --no-auth-warning cluster info | grep -q cluster_state:ok; do sleep 0.2; done
	done
	echo "servers started"
}

case "${1:-}" in
start) start ;;
stop) stop ;;
test)
	start || exit 1
	mvn -B test
	rc=$?
	stop
	exit $rc
	;;
*) echo "usage: bash servers.sh start|stop|test" >&2; exit 2 ;;
esac
