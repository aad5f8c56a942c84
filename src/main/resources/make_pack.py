#!/usr/bin/env python3
# Writes the resource pack "1" beside this script: placeholder art (blank, fully transparent images) in the forms
# that Sprite and ResourceLoader read. Pack: an int count, count + 1 int offsets into the entry data, the entries.
import re, struct, zlib, pathlib

here = pathlib.Path(__file__).parent
src = (here / '../java/CharTables.java').read_text()
def table(name):
    body = re.search(name + r' = \{(.*?)\};', src).group(1)
    return [[int(v) for v in row.split(',')] for row in re.findall(r'new int\[\]\{([^}]*)\}', body)]
sprites, levels = table('spriteTable'), table('levelTable')

PALETTE, BLANK, TILES, PALETTES = 0, 1, 2, 374
entries = {}

def image(w, h):  # palette image: width, height, the checksums of its PNG data, one palette index a pixel
    data = (b'\0' * (w + 1)) * h
    adler = zlib.adler32(data)
    stored = b'\x78\x01\x01' + struct.pack('<HH', len(data), len(data) ^ 0xffff) + data + struct.pack('>I', adler)
    return struct.pack('>HHII', w, h, adler, zlib.crc32(b'IDAT' + stored)) + b'\0' * (w * h)

def sprite(kind, sequences, w, h):  # short form: one blank frame, the later sequences refer to the first
    size = 5 + 2 * sequences + 5
    frame = bytes([1, 0]) + struct.pack('>iBbb', 65536 + BLANK, 0, 0, 0)
    if kind == 1:
        return struct.pack('>HbbBB', 0x8000 | size, 0, 0, w, h) + frame
    out = struct.pack('>HBbbBB', 0x8000 | size, sequences, 0, 0, w, h) + struct.pack('>bH', -1, 100) + frame
    return out + struct.pack('>bH', 0, 100) * (sequences - 1)

shapes = {3: (8, 14, 14), 4: (8, 14, 14)}  # sprite row: sequences, width, height
for level in levels:
    shapes[level[21]] = (13, 8, 12)  # digit font: 0-9, colon, mine, clock
    for i in (13, 14):
        shapes[level[i]] = (1, 4, 16)  # panel borders
    for i in (15, 16):
        shapes[level[i]] = (1, 16, 16)  # panel background, top border
    entries[level[0] - 65536] = struct.pack('>iB', 65536 + TILES, 0)
for row, (resource, kind, loops) in enumerate(sprites):
    if resource != -1:
        entries[resource - 65536] = sprite(kind, *shapes.get(row, (1, 14, 14)))

entries[PALETTE] = bytes([0, 0, 0, 255, 255, 255])
entries[BLANK] = image(14, 14)
entries[TILES] = image(14 * 7, 14 * 4)
entries[PALETTES] = struct.pack('>ii', 1, 65536 + PALETTE)

count = max(entries) + 1
offsets, data = [], b''
for i in range(count):
    offsets.append(len(data))
    data += entries.get(i, b'')
offsets.append(len(data))
(here / '1').write_bytes(struct.pack('>i', count) + struct.pack('>%di' % (count + 1), *offsets) + data)
