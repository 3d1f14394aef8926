#!/usr/bin/env python3
"""The app's shipped content and the content packs of the server stand-in, built from the text sources in
src/main/content.

  python3 build/content.py assets [OUT]   (default OUT: target/assets; run by build/resources.sh)
      data.zip  config.plist, urlconfig.plist, en/uicustom.plist, en/eyec.bin (the schema en/eyec.sql, no rows)
      web.zip   en/*.html, en/css, en/js
      pics.zip  blank.png, MapTiles/<map>-1000-<x>-<y>.png: a plain tile for each map of MAP_TILES
  python3 build/content.py pack SQL [--version V] [--out DIR]
      DIR/data_V.zip (default DIR: target/packs, V: now as yyyyMMddHHmmss): en/eyec.bin with the schema and the
      rows of SQL. The server stand-in (stubs/server) offers the newest pack of each kind to the app's update check.

In the plists and pages, ${server} becomes the address of the server stand-in (environment variable EGCF_SERVER,
default http://127.0.0.1:8765), ${server_rgx} the same as a regular expression, and ${name} the value of the string
resource name in src/main/res/values (the name itself where there is none, as EyeGuideCFApp.getResourceString
does): the link hosts of the pages are the app's own. In the SQL rows of a pack, ${server} is replaced too.
"""
import os
import re
import sqlite3
import struct
import sys
import tempfile
import time
import xml.etree.ElementTree as ET
import zipfile
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
CONTENT = os.path.join(ROOT, 'src', 'main', 'content')
SCHEMA = os.path.join(CONTENT, 'data', 'en', 'eyec.sql')
TEXT_TYPES = ('.plist', '.html', '.js', '.css')
# fixed entry times keep the zips the same from build to build
ZIP_TIME = (2026, 1, 1, 0, 0, 0)


def string_resources():
    values = {}
    folder = os.path.join(ROOT, 'src', 'main', 'res', 'values')
    for name in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
        if name.endswith('.xml'):
            for s in ET.parse(os.path.join(folder, name)).getroot().iter('string'):
                values[s.get('name')] = ''.join(s.itertext())
    return values


def substitutions():
    server = os.environ.get('EGCF_SERVER', 'http://127.0.0.1:8765').rstrip('/')
    values = string_resources()
    values['server'] = server
    values['server_rgx'] = re.escape(server)
    return values


def expand(text, values):
    return re.sub(r'\$\{([A-Za-z0-9_]+)\}', lambda m: values.get(m.group(1), m.group(1)), text)


def build_database(path, sql_files):
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    try:
        for sql in sql_files:
            with open(sql, encoding='utf-8') as f:
                db.executescript(expand(f.read(), {'server': substitutions()['server']}))
        db.execute('PRAGMA user_version = 1')
        db.commit()
    finally:
        db.close()


def blank_png():
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    header = struct.pack('>IIBBBBB', 1, 1, 8, 6, 0, 0, 0)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', header) + chunk(b'IDAT', zlib.compress(b'\x00\x00\x00\x00\x00'))
            + chunk(b'IEND', b''))


# The maps whose tiles the pics pack carries, with their size in pixels (KARTEN.WIDTH, HEIGHT): the map FAIR of the
# sample pack (stubs/server/sample-pack.sql). FileStorage.getMapTileFiles names the tiles <map>-1000-<x>-<y>.png,
# each 1024 pixels square.
MAP_TILES = {'FAIR': (1024, 1024)}


def plain_png(width, height, rgb=(0xee, 0xee, 0xe4)):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    header = struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0)
    rows = (b'\x00' + bytes(rgb) * width) * height
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', header) + chunk(b'IDAT', zlib.compress(rows, 9))
            + chunk(b'IEND', b''))


def map_tiles():
    entries = []
    for name, (width, height) in sorted(MAP_TILES.items()):
        for x in range((width + 1023) // 1024):
            for y in range((height + 1023) // 1024):
                w = min(1024, width - x * 1024)
                h = min(1024, height - y * 1024)
                entries.append(('MapTiles/%s-1000-%d-%d.png' % (name, x, y), plain_png(w, h)))
    return entries


def write_zip(path, entries):
    """entries: (name in the zip, bytes), stored in name order."""
    tmp = path + '.tmp'
    with zipfile.ZipFile(tmp, 'w', zipfile.ZIP_DEFLATED) as z:
        for name, data in sorted(entries):
            info = zipfile.ZipInfo(name, ZIP_TIME)
            info.compress_type = zipfile.ZIP_DEFLATED
            info.external_attr = 0o644 << 16
            z.writestr(info, data)
    os.replace(tmp, path)


def tree_entries(folder, values, work):
    """The files of a content folder as zip entries: text files expanded, *.sql turned into *.bin databases."""
    entries = []
    for base, dirs, files in os.walk(folder):
        dirs.sort()
        for name in sorted(files):
            path = os.path.join(base, name)
            rel = os.path.relpath(path, folder).replace(os.sep, '/')
            if name.endswith('.sql'):
                db = os.path.join(work, rel.replace('/', '_') + '.bin')
                build_database(db, [path])
                with open(db, 'rb') as f:
                    entries.append((rel[:-4] + '.bin', f.read()))
            elif name.endswith(TEXT_TYPES):
                with open(path, encoding='utf-8') as f:
                    entries.append((rel, expand(f.read(), values).encode('utf-8')))
            else:
                with open(path, 'rb') as f:
                    entries.append((rel, f.read()))
    return entries


def build_assets(out):
    os.makedirs(out, exist_ok=True)
    values = substitutions()
    with tempfile.TemporaryDirectory() as work:
        write_zip(os.path.join(out, 'data.zip'), tree_entries(os.path.join(CONTENT, 'data'), values, work))
        write_zip(os.path.join(out, 'web.zip'), tree_entries(os.path.join(CONTENT, 'web'), values, work))
        pics = os.path.join(CONTENT, 'pics')
        entries = tree_entries(pics, values, work) if os.path.isdir(pics) else []
        write_zip(os.path.join(out, 'pics.zip'), entries + [('blank.png', blank_png())] + map_tiles())


def build_pack(sql, version, out):
    os.makedirs(out, exist_ok=True)
    with tempfile.TemporaryDirectory() as work:
        db = os.path.join(work, 'eyec.bin')
        build_database(db, [SCHEMA, sql])
        with open(db, 'rb') as f:
            data = f.read()
    path = os.path.join(out, 'data_%s.zip' % version)
    write_zip(path, [('en/eyec.bin', data)])
    return path


def main(args):
    if not args or args[0] not in ('assets', 'pack'):
        sys.exit(__doc__)
    if args[0] == 'assets':
        build_assets(args[1] if len(args) > 1 else os.path.join(ROOT, 'target', 'assets'))
        return
    rest = args[1:]
    version = time.strftime('%Y%m%d%H%M%S')
    out = os.path.join(ROOT, 'target', 'packs')
    sql = None
    while rest:
        arg = rest.pop(0)
        if arg == '--version':
            version = rest.pop(0)
        elif arg == '--out':
            out = rest.pop(0)
        else:
            sql = arg
    if sql is None or not re.fullmatch(r'\d{1,18}', version):
        sys.exit(__doc__)
    print(build_pack(sql, version, out))


if __name__ == '__main__':
    main(sys.argv[1:])
