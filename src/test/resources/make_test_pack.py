#!/usr/bin/env python3
# Writes the test resource pack "2" beside this script (same format as the game's pack "1"): images in palette,
# RGB and RGBA form with their image keys, and one sprite with polygons in short and in long form.
import struct, zlib, pathlib

def palette_image(w, h, pixels):  # width, height, the checksums of its PNG data, one palette index a pixel
    rows = b''.join(b'\0' + bytes(pixels[y * w:(y + 1) * w]) for y in range(h))
    adler = zlib.adler32(rows)
    stored = b'\x78\x01\x01' + struct.pack('<HH', len(rows), len(rows) ^ 0xffff) + rows + struct.pack('>I', adler)
    return struct.pack('>HHII', w, h, adler, zlib.crc32(b'IDAT' + stored)) + bytes(pixels)

# anchor, size, then per sequence: delay, reference to an earlier sequence or polygons and frames
SPRITE = (-3, 2, 20, 10, [(120, None, [(2, 1, -2, 5, 6)], [(0, 4, -1)]),
                          (80, None, [(1, -4, 3, 7, 2), (3, 0, 0, 9, 9)], [(0, -2, 5), (0, 6, 1)]),
                          (50, 0, [], [])])

def sprite(long):
    ax, ay, w, h, sequences = SPRITE
    size = 5 + 2 * len(sequences) + sum(2 + 5 * len(p) + 3 * len(f) for _, ref, p, f in sequences if ref is None)
    c = '>h' if long else '>b'
    out = struct.pack('>HB', size | (0 if long else 0x8000), len(sequences)) + struct.pack(c + c[1] + ('HH' if long else 'BB'), ax, ay, w, h)
    for delay, ref, polygons, frames in sequences:
        out += struct.pack('>bH', -1 if ref is None else ref, delay)
        if ref is None:
            out += bytes([len(frames), len(polygons)])
            for kind, x1, y1, x2, y2 in polygons:
                out += struct.pack('>B' + c[1] * 2 + ('HH' if long else 'BB'), kind, x1, y1, x2, y2)
            for palette, x, y in frames:
                out += struct.pack('>iB' + c[1] * 2, 2 << 16, palette, x, y)
    return out

entries = [palette_image(3, 2, [0, 1, 1, 1, 0, 1]),
           struct.pack('>HH', 2, 1) + bytes([255, 0, 0, 0, 0, 255]),
           struct.pack('>HH', 2, 2) + bytes([255, 0, 0, 255, 0, 255, 0, 128, 0, 0, 255, 0, 9, 8, 7, 255]),
           struct.pack('>iB', 2 << 16, 0), struct.pack('>iB', 2 << 16 | 1, 254), struct.pack('>iB', 2 << 16 | 2, 255),
           sprite(False), sprite(True)]
offsets = [0]
for entry in entries:
    offsets.append(offsets[-1] + len(entry))
pack = struct.pack('>i%di' % len(offsets), len(entries), *offsets) + b''.join(entries)
(pathlib.Path(__file__).parent / '2').write_bytes(pack)
