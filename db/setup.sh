#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when missing, starts it on loopback and creates the
# database and user that the code names (ArtificialAutism). Safe to run again.
set -eu
DB_PASSWORD="${DB_PASSWORD:-ArtificialAutismLocal}"
SUDO=""; [ "$(id -u)" -eq 0 ] || SUDO="sudo"
if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
    $SUDO apt-get update -q
    DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q mariadb-server
fi
if ! $SUDO mariadb-admin ping --silent >/dev/null 2>&1; then
    $SUDO mkdir -p /run/mysqld && $SUDO chown mysql:mysql /run/mysqld
    $SUDO sh -c 'nohup mariadbd-safe --bind-address=127.0.0.1 >/dev/null 2>&1 &'
    for _ in $(seq 1 60); do
        $SUDO mariadb-admin ping --silent >/dev/null 2>&1 && break
        sleep 1
    done
fi
$SUDO mariadb <<SQL
CREATE DATABASE IF NOT EXISTS ArtificialAutism;
CREATE USER IF NOT EXISTS 'ArtificialAutism'@'localhost' IDENTIFIED BY '${DB_PASSWORD}';
CREATE USER IF NOT EXISTS 'ArtificialAutism'@'127.0.0.1' IDENTIFIED BY '${DB_PASSWORD}';
GRANT ALL PRIVILEGES ON ArtificialAutism.* TO 'ArtificialAutism'@'localhost';
GRANT ALL PRIVILEGES ON ArtificialAutism.* TO 'ArtificialAutism'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
echo "MariaDB ready: database ArtificialAutism on 127.0.0.1:3306"
