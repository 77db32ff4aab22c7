#!/usr/bin/env bash
# Makes the MariaDB database that webmail.ini names ready; safe to run again.
# Installs Debian's mariadb-server where it is missing, starts it on localhost,
# creates the database, its user and the schema (src/main/resources/webmail.sql).
set -e
cd "$(dirname "$0")/.."
ini() { sed -n "s/^$1=//p" webmail.ini | tr -d '\r'; }
DBNAME=$(ini dbname); DBUSER=$(ini dbuser); DBPASS=$(ini dbpassword)

if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mysqld_safe --bind-address=127.0.0.1 >/dev/null 2>&1 &)
  for i in $(seq 1 60); do
    mariadb-admin ping --silent >/dev/null 2>&1 && break
    sleep 1
  done
fi
mariadb -uroot <<SQL
CREATE DATABASE IF NOT EXISTS \`$DBNAME\`;
CREATE USER IF NOT EXISTS '$DBUSER'@'localhost' IDENTIFIED BY '$DBPASS';
GRANT ALL PRIVILEGES ON \`$DBNAME\`.* TO '$DBUSER'@'localhost';
FLUSH PRIVILEGES;
SQL
mariadb -uroot "$DBNAME" < src/main/resources/webmail.sql
