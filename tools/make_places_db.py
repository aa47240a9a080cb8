#!/usr/bin/env python3
"""Builds src/main/assets/databases/dravaza_static.db, the places database StaticDatabase copies
from the assets, from tools/moon_placemark.csv (a few well-known lunar features: name, centre in
degrees north/east, diameter in km, IAU feature type code, origin of the name).

The table is moon_placemark as placemark/PlacemarkDaoImpl reads it. room_master_table and
user_version carry the identity hash and version that app.dravaza.map.StaticDatabase_Impl checks.
Run from the repo root: python3 tools/make_places_db.py"""
import csv, math, os, sqlite3

VERSION = 1
IDENTITY_HASH = "5cf3d8e5e5a52bc575f34b00905424ad"  # md5 of CREATE; same string in StaticDatabase_Impl
CREATE = ("CREATE TABLE IF NOT EXISTS `moon_placemark` (`_id` INTEGER NOT NULL, `name` TEXT NOT NULL, "
          "`clean_name` TEXT NOT NULL, `approval_dt` TEXT, `origin` TEXT NOT NULL, "
          "`text_transform` INTEGER NOT NULL, `zoom` REAL NOT NULL, `diameter` REAL NOT NULL, "
          "`center_lon` REAL NOT NULL, `center_lat` REAL NOT NULL, `code` TEXT NOT NULL, "
          "`min_lon` REAL NOT NULL, `max_lon` REAL NOT NULL, `min_lat` REAL NOT NULL, "
          "`max_lat` REAL NOT NULL, `link` TEXT, `patronymic_lon` REAL, PRIMARY KEY(`_id`))")
KM_PER_DEGREE = 2 * math.pi * 1737.4 / 360


def zoom_for(diameter):
    """The zoom from which a feature is labelled: the bigger, the earlier."""
    for limit, zoom in ((2000, 0), (500, 1), (150, 2), (50, 3), (20, 4), (5, 5)):
        if diameter >= limit:
            return zoom
    return 7


root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
out = os.path.join(root, "src/main/assets/databases/dravaza_static.db")
if os.path.exists(out):
    os.remove(out)
db = sqlite3.connect(out)
db.execute(CREATE)
with open(os.path.join(root, "tools/moon_placemark.csv"), encoding="utf-8") as f:
    for i, row in enumerate(csv.DictReader(f), start=1):
        lat, lon, d = float(row["center_lat"]), float(row["center_lon"]), float(row["diameter"])
        half_lat = d / 2 / KM_PER_DEGREE
        half_lon = min(180.0, half_lat / max(math.cos(math.radians(lat)), 0.01))
        db.execute("INSERT INTO moon_placemark VALUES (?,?,?,NULL,?,0,?,?,?,?,?,?,?,?,?,NULL,NULL)",
                   (i, row["name"].replace("\\n", "\n"), row["clean_name"], row["origin"], zoom_for(d),
                    d, lon, lat, row["code"], lon - half_lon, lon + half_lon,
                    max(-90.0, lat - half_lat), min(90.0, lat + half_lat)))
db.execute("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
db.execute("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, ?)", (IDENTITY_HASH,))
db.execute("PRAGMA user_version = %d" % VERSION)
db.commit()
db.execute("VACUUM")
db.close()
print(out)
