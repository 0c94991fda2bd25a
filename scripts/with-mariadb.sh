#!/usr/bin/env bash
# Runs a command beside a MariaDB server of its own: installs mariadb-server from Debian's packages
# when mariadbd is missing, starts it on 127.0.0.1 (port MARIADB_PORT, 3407 by default) with a new
# data folder, loads the schema, hands the settings DBURL and TASKQUEUETBL to the command, and stops
# the server when the command ends.
set -eu
cd "$(dirname "$0")/.."
export PATH="$PATH:/usr/sbin"
if ! command -v mariadbd >/dev/null; then
    apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
port=${MARIADB_PORT:-3407}
dir=$(mktemp -d)
mariadb-install-db --no-defaults --user=root --datadir="$dir/data" >"$dir/install.log"
mariadbd --no-defaults --user=root --datadir="$dir/data" --socket="$dir/sock" --pid-file="$dir/pid" \
    --bind-address=127.0.0.1 --port="$port" --skip-name-resolve --log-error="$dir/error.log" &
server=$!
trap 'kill $server; wait $server; rm -rf "$dir"' EXIT
for i in $(seq 60); do
    mariadb-admin --no-defaults --socket="$dir/sock" ping >/dev/null 2>&1 && break
    kill -0 $server && sleep 1
done
mariadb --no-defaults --socket="$dir/sock" <<SQL
CREATE DATABASE taskd;
CREATE USER 'taskd'@'127.0.0.1' IDENTIFIED BY 'taskd';
GRANT ALL ON taskd.* TO 'taskd'@'127.0.0.1';
SQL
mariadb --no-defaults --socket="$dir/sock" taskd <src/main/resources/taskqueue.sql
export DBURL="jdbc:mariadb://127.0.0.1:$port/taskd?user=taskd&password=taskd" TASKQUEUETBL=taskqueue
"$@"
