#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources, in the shapes GameMidlet's loaders read.

    python3 tools/mkdata.py

Plain Python 3, no third-party packages. Every file is the plainest working form: the state
tables of the parts of the game that work, short strings in English and their translations
(WORDS), a 5x7 bitmap font, blank or solid placeholder art and one short sound. See the README's "Data files" section.
"""

import os
import re
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources")

LANGUAGES = ["en", "de", "es", "fr", "it"]
STRING_COUNT = 615      # GameMidlet.stringTable
STATE_COUNT = 146       # GameMidlet.stateSlotMasks / stateSelections / stateParents
ANIMATION_COUNT = 100   # GameMidlet.resourceData
CHANNEL_COUNT = 15      # GameMidlet.MAX_CHANNELS
ALL = -1                # a load mask with every bit: loaded in every scene

# ---------------------------------------------------------------------------------------------
# Strings (/en /de /es /fr /it; the other languages from WORDS, below). Ids as the code reads them:
#   getString(id); soft keys and menu entries read getSecondaryString(cmd) = string 75 + cmd;
#   text-box titles read string 123 + n; help topics 208..214 (getHelpTopicText), help pages
#   124..130 (getVersion: 124 + the chosen topic); about 148 (getIconName: {0} MIDlet-Version,
#   {1} string 1); the "more games" result 610/611 ({0} the URL) over its text 143.
# ---------------------------------------------------------------------------------------------

LABELS = {  # command -> label (string 75 + command)
    0: "Continue", 2: "Back", 3: "OK", 5: "Back", 7: "Select", 8: "Back", 9: "Exit",
    10: "Skip", 11: "More", 13: "Back", 14: "Menu", 16: "Sound on/off", 26: "Continue",
    27: "Language", 28: "New game", 29: "Help", 30: "Options", 31: "About", 32: "More games",
    40: "Music", 41: "Effects", 42: "Language", 45: "Back", 46: "Exit", 59: "Select", 60: "Exit",
}

HELP = [  # (topic title 208 + i, page text 124 + i); the battle's help (15) lists 0, 4, 5 and 6
    ("How to play",
     "Match three or more tiles of one colour in a row or a column to gain mana and hurt your "
     "foe.|Move the cursor with the arrow keys and swap two neighbouring tiles with Select."),
    ("Quests",
     "People in towns offer quests. Accept one, travel to its place and win the duel there, then "
     "go back for the reward."),
    ("Travel",
     "On the map, choose a place to travel to. Enemies may wait on the road."),
    ("Companions",
     "Some creatures you beat in a quest's duel join you as companions. From then on they wait "
     "on the roads, where you meet them in a duel."),
    ("Battle",
     "You and the computer take turns on an 8x8 board. The side whose hit points run out loses "
     "the duel."),
    ("Spells",
     "Spells cost mana. Equip up to six spells and cast them in battle on your turn."),
    ("Levels",
     "Duels give experience. Each new level gives points to spend on your stats."),
]

TEXTS = {
    1: "AppTHQpuqu",
    2: "Game over",
    4: "Loading...",
    5: "Please wait...",
    6: "Saving...",
    143: "More games are on the web page.",   # the "more games" screen's text box (getTitle)
    148: "{1}|Version {0}",
    610: "More games at {0}",               # the request was handled, or it failed
    611: "Opening {0}",
}


def strings():
    s = {}
    for i in range(STRING_COUNT):
        s[i] = "#%d" % i        # placeholder: a screen outside the start and the main menu
    for cmd, label in LABELS.items():
        s[75 + cmd] = label
    for i, (title, page) in enumerate(HELP):
        s[208 + i] = title
        s[124 + i] = page
    s.update(TEXTS)
    return s


def utf(text):
    data = text.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def language_file(table):
    out = bytearray(3)
    out += struct.pack(">H", len(table))
    for sid in sorted(table):
        # a character the font lacks has no width: measureLine never gets past one that starts a line
        assert all(metric_of(ord(c)) for c in table[sid]), "the font lacks a character of %r" % table[sid]
        blob = utf(table[sid])
        out += struct.pack(">HH", sid, len(blob)) + blob
    return bytes(out)


# ---------------------------------------------------------------------------------------------
# Font (/fnt and the glyph sheet, animation FONT_SHEET in /outfits + image 0 in /images).
# A 5x7 (8 rows with descenders) ASCII font, one column byte per glyph column, bit 0 at the top.
# ---------------------------------------------------------------------------------------------

FONT = [
    (0x00, 0x00, 0x00, 0x00, 0x00), (0x00, 0x00, 0x5F, 0x00, 0x00), (0x00, 0x07, 0x00, 0x07, 0x00),
    (0x14, 0x7F, 0x14, 0x7F, 0x14), (0x24, 0x2A, 0x7F, 0x2A, 0x12), (0x23, 0x13, 0x08, 0x64, 0x62),
    (0x36, 0x49, 0x56, 0x20, 0x50), (0x00, 0x08, 0x07, 0x03, 0x00), (0x00, 0x1C, 0x22, 0x41, 0x00),
    (0x00, 0x41, 0x22, 0x1C, 0x00), (0x2A, 0x1C, 0x7F, 0x1C, 0x2A), (0x08, 0x08, 0x3E, 0x08, 0x08),
    (0x00, 0x80, 0x70, 0x30, 0x00), (0x08, 0x08, 0x08, 0x08, 0x08), (0x00, 0x00, 0x60, 0x60, 0x00),
    (0x20, 0x10, 0x08, 0x04, 0x02), (0x3E, 0x51, 0x49, 0x45, 0x3E), (0x00, 0x42, 0x7F, 0x40, 0x00),
    (0x72, 0x49, 0x49, 0x49, 0x46), (0x21, 0x41, 0x49, 0x4D, 0x33), (0x18, 0x14, 0x12, 0x7F, 0x10),
    (0x27, 0x45, 0x45, 0x45, 0x39), (0x3C, 0x4A, 0x49, 0x49, 0x31), (0x41, 0x21, 0x11, 0x09, 0x07),
    (0x36, 0x49, 0x49, 0x49, 0x36), (0x46, 0x49, 0x49, 0x29, 0x1E), (0x00, 0x00, 0x14, 0x00, 0x00),
    (0x00, 0x40, 0x34, 0x00, 0x00), (0x00, 0x08, 0x14, 0x22, 0x41), (0x14, 0x14, 0x14, 0x14, 0x14),
    (0x00, 0x41, 0x22, 0x14, 0x08), (0x02, 0x01, 0x59, 0x09, 0x06), (0x3E, 0x41, 0x5D, 0x59, 0x4E),
    (0x7C, 0x12, 0x11, 0x12, 0x7C), (0x7F, 0x49, 0x49, 0x49, 0x36), (0x3E, 0x41, 0x41, 0x41, 0x22),
    (0x7F, 0x41, 0x41, 0x41, 0x3E), (0x7F, 0x49, 0x49, 0x49, 0x41), (0x7F, 0x09, 0x09, 0x09, 0x01),
    (0x3E, 0x41, 0x41, 0x51, 0x73), (0x7F, 0x08, 0x08, 0x08, 0x7F), (0x00, 0x41, 0x7F, 0x41, 0x00),
    (0x20, 0x40, 0x41, 0x3F, 0x01), (0x7F, 0x08, 0x14, 0x22, 0x41), (0x7F, 0x40, 0x40, 0x40, 0x40),
    (0x7F, 0x02, 0x1C, 0x02, 0x7F), (0x7F, 0x04, 0x08, 0x10, 0x7F), (0x3E, 0x41, 0x41, 0x41, 0x3E),
    (0x7F, 0x09, 0x09, 0x09, 0x06), (0x3E, 0x41, 0x51, 0x21, 0x5E), (0x7F, 0x09, 0x19, 0x29, 0x46),
    (0x26, 0x49, 0x49, 0x49, 0x32), (0x03, 0x01, 0x7F, 0x01, 0x03), (0x3F, 0x40, 0x40, 0x40, 0x3F),
    (0x1F, 0x20, 0x40, 0x20, 0x1F), (0x3F, 0x40, 0x38, 0x40, 0x3F), (0x63, 0x14, 0x08, 0x14, 0x63),
    (0x03, 0x04, 0x78, 0x04, 0x03), (0x61, 0x59, 0x49, 0x4D, 0x43), (0x00, 0x7F, 0x41, 0x41, 0x41),
    (0x02, 0x04, 0x08, 0x10, 0x20), (0x00, 0x41, 0x41, 0x41, 0x7F), (0x04, 0x02, 0x01, 0x02, 0x04),
    (0x40, 0x40, 0x40, 0x40, 0x40), (0x00, 0x03, 0x07, 0x08, 0x00), (0x20, 0x54, 0x54, 0x78, 0x40),
    (0x7F, 0x28, 0x44, 0x44, 0x38), (0x38, 0x44, 0x44, 0x44, 0x28), (0x38, 0x44, 0x44, 0x28, 0x7F),
    (0x38, 0x54, 0x54, 0x54, 0x18), (0x00, 0x08, 0x7E, 0x09, 0x02), (0x18, 0xA4, 0xA4, 0x9C, 0x78),
    (0x7F, 0x08, 0x04, 0x04, 0x78), (0x00, 0x44, 0x7D, 0x40, 0x00), (0x20, 0x40, 0x40, 0x3D, 0x00),
    (0x7F, 0x10, 0x28, 0x44, 0x00), (0x00, 0x41, 0x7F, 0x40, 0x00), (0x7C, 0x04, 0x78, 0x04, 0x78),
    (0x7C, 0x08, 0x04, 0x04, 0x78), (0x38, 0x44, 0x44, 0x44, 0x38), (0xFC, 0x18, 0x24, 0x24, 0x18),
    (0x18, 0x24, 0x24, 0x18, 0xFC), (0x7C, 0x08, 0x04, 0x04, 0x08), (0x48, 0x54, 0x54, 0x54, 0x24),
    (0x04, 0x04, 0x3F, 0x44, 0x24), (0x3C, 0x40, 0x40, 0x20, 0x7C), (0x1C, 0x20, 0x40, 0x20, 0x1C),
    (0x3C, 0x40, 0x30, 0x40, 0x3C), (0x44, 0x28, 0x10, 0x28, 0x44), (0x4C, 0x90, 0x90, 0x90, 0x7C),
    (0x44, 0x64, 0x54, 0x4C, 0x44), (0x00, 0x08, 0x36, 0x41, 0x00), (0x00, 0x00, 0x77, 0x00, 0x00),
    (0x00, 0x41, 0x36, 0x08, 0x00), (0x02, 0x01, 0x02, 0x04, 0x02),
]  # chars 32..126
FIRST, LAST = 32, 126
CELL_W, CELL_H = 6, 10          # glyph cell: the font's line height is CELL_H
SHEET_COLS = 16
FONT_SHEET = 0                  # animation id of the glyph sheet (font record bytes 7 and 9)

# Latin-1 letters drawn with the glyph of their base letter (the language names in the list).
LATIN1 = {}
for chars, base in [("\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6", "A"), ("\u00c7", "C"),
                    ("\u00c8\u00c9\u00ca\u00cb", "E"), ("\u00cc\u00cd\u00ce\u00cf", "I"),
                    ("\u00d0", "D"), ("\u00d1", "N"), ("\u00d2\u00d3\u00d4\u00d5\u00d6\u00d8", "O"),
                    ("\u00d9\u00da\u00db\u00dc", "U"), ("\u00dd", "Y"), ("\u00df", "s"),
                    ("\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e6", "a"), ("\u00e7", "c"),
                    ("\u00e8\u00e9\u00ea\u00eb", "e"), ("\u00ec\u00ed\u00ee\u00ef", "i"),
                    ("\u00f0", "d"), ("\u00f1", "n"), ("\u00f2\u00f3\u00f4\u00f5\u00f6\u00f8", "o"),
                    ("\u00f9\u00fa\u00fb\u00fc", "u"), ("\u00fd\u00ff", "y"), ("\u00a0", " ")]:
    for c in chars:
        LATIN1[ord(c)] = ord(base)


def glyph_columns(code):
    """The glyph's used columns, moved to the left edge of the cell."""
    cols = list(FONT[code - FIRST])
    used = [i for i, c in enumerate(cols) if c]
    if not used:
        return []
    return cols[used[0]:used[-1] + 1]


def advance(code):
    cols = glyph_columns(code)
    return 4 if not cols else len(cols) + 1


def glyph_sheet():
    """Palette indices of the sheet image: glyph n at column n % 16, row n / 16."""
    count = LAST - FIRST + 1
    rows = (count + SHEET_COLS - 1) // SHEET_COLS
    w, h = SHEET_COLS * CELL_W, rows * CELL_H
    px = bytearray(w * h)
    for n in range(count):
        ox, oy = (n % SHEET_COLS) * CELL_W, (n // SHEET_COLS) * CELL_H + 1
        for x, col in enumerate(glyph_columns(FIRST + n)):
            for y in range(8):
                if col >> y & 1:
                    px[(oy + y) * w + ox + x] = 1
    return w, h, bytes(px)


def glyph_table(value):
    """u16 total length, u8 range count, per range u16 first, u16 last and one byte a char."""
    ranges = [(FIRST, LAST), (0xA0, 0xFF)]
    body = bytearray([len(ranges)])
    total = 0
    for first, last in ranges:
        body += struct.pack(">HH", first, last)
        for c in range(first, last + 1):
            body.append(value(c) & 0xFF)
        total += last - first + 1
    return struct.pack(">H", total) + bytes(body)


def tile_of(c):
    c = LATIN1.get(c, c)
    return c - FIRST if FIRST <= c <= LAST else -1


def metric_of(c):
    c = LATIN1.get(c, c)
    return advance(c) if FIRST <= c <= LAST else 0


def font_file():
    out = bytearray(3)
    out.append(1)                               # one glyph table
    out += bytes(2)
    out += glyph_table(tile_of)                 # glyph (tile) per char, -1 = none
    out += glyph_table(metric_of)               # advance width per char
    for _ in LANGUAGES:                         # one override block per offered language
        out.append(0)
    out.append(11)                              # the eleven font records, all the dot font
    for _ in range(11):
        rec = bytearray(12)
        rec[0] = 1                              # type 1: dot font
        rec[5] = 0                              # no extra gap: draw whole strings
        rec[6] = 0                              # y offset
        rec[7] = FONT_SHEET                     # glyph sheet animation
        rec[9] = FONT_SHEET                     # second animation (must be present)
        rec[10] = 0                             # no extra glyph table follows
        rec[11] = 0                             # glyph table 0
        out += bytes(2) + struct.pack(">H", len(rec)) + rec
    return bytes(out)


# ---------------------------------------------------------------------------------------------
# Art (/outfits, /images). Placeholders: every animation id 0..99 exists, blank unless listed.
# ---------------------------------------------------------------------------------------------

PALETTE = [(0, 0, 0), (255, 255, 255), (128, 128, 128)]   # index 0 transparent
ANCHOR = 20                                               # Graphics.TOP | Graphics.LEFT

# images: (width, height, palette indices); each is its own pixel group in /images
IMG_SHEET, IMG_BLANK, IMG_GREY, IMG_WHITE, IMG_ARROW = range(5)


def images():
    sw, sh, sheet = glyph_sheet()
    return [
        (sw, sh, sheet),
        (1, 1, bytes(1)),
        (4, 4, bytes([2]) * 16),
        (4, 4, bytes([1]) * 16),
        (7, 4, bytes([1]) * 28),
    ] + battle_images(5) + map_images(5 + 16 + 12) + rune_images(5 + 16 + 12 + 18) + background_images(5 + 16 + 12 + 18 + 2)


# Box sizes (tile width and height) the layout code reads with getFrameWidth/getFrameHeight;
# tiled strips get large boxes so drawTiledRow makes few steps. Default 8x8.
BOXES = {
    FONT_SHEET: (CELL_W, CELL_H),
    16: (4, 4), 17: (120, 40), 19: (7, 20), 20: (64, 32), 21: (3, 8), 22: (64, 64),
    25: (64, 64), 28: (3, 8), 29: (7, 20), 30: (64, 64), 32: (7, 4), 33: (20, 8), 36: (64, 16),
    38: (64, 64), 39: (240, 100), 40: (240, 100), 41: (200, 100), 42: (240, 100),
    43: (240, 100), 44: (240, 100), 45: (240, 100), 49: (40, 40), 61: (7, 7), 62: (64, 16),
    65: (7, 4),
}

# Image references per animation; a frame number n picks reference n % count.
REFS = {
    FONT_SHEET: [IMG_SHEET],
    16: [IMG_GREY, IMG_WHITE],      # level dots: frame 0 empty, frame 1 filled
    32: [IMG_ARROW],                # list scroll marks
    65: [IMG_ARROW],                # text box scroll arrows
}

# Battle art: animation 18 holds the board's tiles (frame = type - 1), solid blocks in the colour
# colorOf gives each type, a dark corner mark on the specials (8 to 16); animation 31 the cursor
# arrows, 10x10 (frame: 0 own turn, 4 the computer's, 8 inactive; + 0 up, 1 left, 2 down, 3 right).
TILE_COLOURS = [(0x22, 0xEC, 0x1F), (0xE8, 0x00, 0x00), (0xF6, 0xE9, 0x00), (0x00, 0x9F, 0xE0),
                (0xEF, 0x00, 0xFA), (0xFF, 0xA8, 0x3F), (0xFF, 0xFF, 0xFF), (0x8B, 0x5A, 0x2B)] \
    + [(0xC8, 0xC8, 0xC8)] * 7 + [(0xFF, 0x80, 0x80)]
TILE_PAL = len(PALETTE)
PALETTE.extend(TILE_COLOURS)
ARROW_PAL = len(PALETTE)
PALETTE.extend([(0xFF, 0xFF, 0xFF), (0xFF, 0xCC, 0x00), (0x66, 0x66, 0x66), (0x30, 0x30, 0x30)])


def battle_images(first):
    """The tile and arrow images, numbered from first; sets their references in REFS."""
    imgs = []
    for t in range(16):
        px = bytearray(22 * 22)
        for y in range(1, 21):
            for x in range(1, 21):
                px[y * 22 + x] = TILE_PAL + t
        if t >= 7:
            for y in range(3, 8):
                for x in range(3, 8):
                    px[y * 22 + x] = ARROW_PAL + 3
        imgs.append((22, 22, bytes(px)))
    for colour in range(3):
        for d in range(4):              # up, left, down, right
            px = bytearray(100)
            for y in range(10):
                for x in range(10):
                    a, b = [(y, x), (x, y), (9 - y, x), (9 - x, y)][d]
                    if a >= 2 and abs(2 * b - 9) <= 2 * (a - 2):
                        px[y * 10 + x] = ARROW_PAL + colour
            imgs.append((10, 10, bytes(px)))
    REFS[18] = list(range(first, first + 16))
    REFS[31] = list(range(first + 16, first + 28))
    BOXES[18] = (22, 22)
    BOXES[31] = (10, 10)
    return imgs


def outfits_file(imgs):
    out = bytearray(3)
    out += struct.pack(">H", len(imgs))
    for i in range(len(imgs)):
        out += struct.pack(">BH", 0, i)         # transform 0, own pixel group
    out += struct.pack(">H", ANIMATION_COUNT)
    for a in range(ANIMATION_COUNT):
        w, h = BOXES.get(a, (8, 8))
        refs = REFS.get(a, [IMG_BLANK])
        out += struct.pack(">HBBbbBB", 0, ANCHOR, 1, 0, 0, w, h)
        out.append(0)                           # no frame table: the frame picks the image
        out += struct.pack(">H", len(refs))
        for r in refs:
            out += struct.pack(">H", r)
    out += struct.pack(">H", 1)                 # one palette
    out += struct.pack(">H", len(PALETTE))
    for rgb in PALETTE:
        out += bytes(rgb)
    out += struct.pack(">H", 0)                 # no alpha block: index 0 transparent
    return bytes(out)


def images_file(imgs):
    out = bytearray(5)
    for w, h, px in imgs:
        out += struct.pack(">HH", w, h) + px
    return bytes(out)


# ---------------------------------------------------------------------------------------------
# Sound (/audio): channel 0 holds a short WAV beep; channels 1..14 share its bytes. The battle
# plays channels 6 to 13 (AppTHQpuqu.SOUND_*) as type 2, whose level the Effects entry steps.
# ---------------------------------------------------------------------------------------------

def beep_wav():
    rate, n = 8000, 800
    samples = bytearray()
    for i in range(n):
        # an 800 Hz square wave that fades out, 8-bit unsigned
        amp = 40 * (n - i) // n
        samples.append(128 + (amp if (i // 5) % 2 == 0 else -amp))
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate, 1, 8)
    body = b"WAVE" + b"fmt " + struct.pack("<I", len(fmt)) + fmt
    body += b"data" + struct.pack("<I", len(samples)) + bytes(samples)
    return b"RIFF" + struct.pack("<I", len(body)) + body


def audio_file():
    out = bytearray(3)
    out.append(CHANNEL_COUNT)
    wav = beep_wav()
    for ch in range(CHANNEL_COUNT):
        # present, not looping, type (2 for the battle's effects, 6 to 13, under the Effects level;
        # 0 unused), priority 1, maxActive 1, not replaceable
        out += bytes([1, 0, 2 if 6 <= ch <= 13 else 0, 1, 1, 0])
        if ch == 0:
            out += struct.pack(">b", -1) + struct.pack(">i", len(wav)) + wav
        else:
            out += struct.pack(">b", 0)         # shares channel 0's bytes
    return bytes(out)


# ---------------------------------------------------------------------------------------------
# Tables (/db). Action and condition numbers as GameMidlet.executeAction/checkCondition run them.
# ---------------------------------------------------------------------------------------------

NO_TASK = 255

# Soft-key slot per command (table 1): 0 left soft key, 1 right soft key, 2 list entry,
# 5 fire and left soft key. Commands missing here are list entries.
SLOTS = {
    0: 5, 2: 1, 3: 5, 5: 1, 7: 5, 8: 1, 9: 1, 10: 1, 11: 5, 13: 1, 14: 1, 17: 0, 19: 5,
    20: 0, 21: 0, 22: 5, 23: 1, 25: 0, 45: 1, 47: 5, 48: 1, 59: 5, 60: 1,
}

# state -> (every frame, on leave, on enter, once; repaint, task, timeout ms; kind, text box, title)
STATES = {
    93: dict(timeout=1),                                   # first state: fires command 61 at once
    101: dict(frame=165),                                  # language list at the first start: nextLanguage
    80: dict(leave=113, task=0),                           # splash; task 0 loads fonts and more
    59: dict(frame=59, enter=57, once=87),                 # loads the menu scene, then 69
    38: dict(frame=85, enter=78),                          # main menu
    60: dict(frame=85),                                    # options
    52: dict(frame=85, enter=58, kind=2),                  # language list
    63: dict(frame=85, kind=2),                            # help topics
    112: dict(kind=1),                                     # help page (text box 0)
    51: dict(kind=1),                                      # about (text box 0)
    145: dict(),                                           # "more games" result
}

SUB0 = 146  # result 146 runs subroutine 0 (tables 2 and 3)

# (state, command) -> (condition, action, result); result: a state, -1 exit, -2 run the selected
# entry, -3 handled, -4 back, 146+ a subroutine. The condition also decides whether a soft key or
# entry is shown.
TRANSITIONS = [
    (93, 61, 0, 0, SUB0),            # language chosen yet? -> 101 or the splash 80
    (101, 59, 0, 119, 80),           # select: applyLanguage, then the splash
    (101, 60, 0, 0, -1),             # exit
    (80, 72, 0, 72, 59),             # task 0 done: releaseSplashImages, load the menu scene
    (59, 69, 0, 0, 38),              # scene loaded: main menu
    (38, 7, 0, 0, -2),               # select: run the chosen entry
    (38, 9, 0, 0, -1),               # exit (right soft key)
    (38, 26, 47, 0, 53),             # Continue, shown while a campaign exists (gameStarted)
    (38, 28, 0, 0, 45),              # New game
    (38, 29, 0, 0, 63),              # Help
    (38, 30, 0, 0, 60),              # Options
    (38, 31, 0, 0, 51),              # About
    (38, 32, 20, 81, 145),           # More games, shown when the link is on: openGameLink
    (38, 46, 0, 0, -1),              # Exit
    (60, 7, 0, 0, -2),
    (60, 16, 0, 62, -3),             # Sound on/off: toggleSound
    (60, 27, 19, 164, 52),           # Language, shown with more than one language; saves "puqugd"
    (60, 29, 128 + 36, 0, -3),       # Help: not shown in the options (the main menu has it)
    (60, 40, 0, 116, -3),            # Music level (dots): next level
    (60, 41, 0, 117, -3),            # Effects level (dots): next level
    (60, 45, 0, 164, -4),            # Back: saves the settings ("puqugd")
    (52, 7, 0, 111, 59),             # setLanguage(the chosen entry), reload the strings, main menu
    (52, 8, 0, 0, -4),
    (63, 7, 0, 0, 112),              # the chosen topic's page
    (63, 8, 0, 0, -4),
    (112, 8, 0, 0, -4),
    (51, 8, 0, 0, -4),
    (145, 0, 0, 82, -4),             # onLinkDone, back
]

SUBROUTINES = [  # rows of table 3 (condition, action, result >= 0), first true row runs
    [(48, 0, 101),                   # initLanguage(): the player must choose a language
     (0, 0, 80)],                    # else the splash
]


# ---------------------------------------------------------------------------------------------
# Battle: the 8x8 match duel against the computer (states 3-13 and 21 draw the board, see
# GameMidlet's paint switch; state 10 draws it 192 pixels lower). A battle starts in BATTLE:
# come there with the hero in activeSide, the foe in activeState (setCompanion) and the game
# mode set (action 86: mode 0). Once its first side is chosen the battle saves the game with the
# board in it (22), so a game closed in the battle continues it. Commands the battle code queues:
# 61 timeout, 63 falling tiles landed, 64 swap asked, 65 selection toggled, 66 the computer
# casts, 69 state done, 70 a tutorial hint waits.
# ---------------------------------------------------------------------------------------------

BATTLE = 12

TEXTS.update({  # the first battle's tutorial hints (string 156 + hint; 0 and 1 at its start)
    156: "A duel! Swap two neighbouring tiles to make a run of three or more.",
    157: "While you learn, the foe does not move. The side whose life runs out loses.",
    158: "Tiles cleared, new ones fall in.", 159: "Falling tiles can make new runs.",
    160: "Coloured runs give mana of their colour for your spells.",
    161: "Skull runs hit your foe.", 162: "Gold runs give gold.",
    163: "Star runs give experience.",
    164: "A wild tile joins only runs of the four mana colours and multiplies their mana.",
    165: "Longer runs give more.", 166: "Four in a row gives an extra turn.",
    167: "Five in a row: a rare tile falls in.",
    168: "Each swap must make a run: one that makes none slides back and costs 5 life.",
    169: "Won duels give experience.",
    # the second and third duels (hints 14 to 24; 15, 17, 22 and 23 run on from the hint before)
    170: "Your second duel: mana and spells.", 171: "Each spell costs mana; new levels teach you spells.",
    172: "Plan your swap: the tiles that fall in can make more runs.",
    173: "Runs made by falling tiles count for the side that swapped.",
    174: "Mana fills up as you make coloured runs.", 175: "Up and Down choose a spell, Select casts it.",
    176: "You have the mana for a spell in this list: choose it and cast it.",
    177: "Spells are cast on your turn, before you swap.",
    178: "The left soft key, Spells, opens your spells.", 179: "Back closes the list without a spell.",
    180: "Use all you have learned in this duel.",
    # the rune's puzzle (36 to 38) and the runes in use (39)
    192: "Clear as many of the rune's tiles as it needs to attune it.",
    193: "Only runs of rune tiles count; the marks under Tiles to clear show your progress.",
    194: "Once the rune is attuned, select it in the Runes list to put it on.",
    195: "The runes in use act in every battle.",
    # after the tutorial: a kind beaten three times (40); a duel for the foe's spell (mode 3, 41 to
    # 43); a foe whose runes ward mana colours (44)
    196: "You have beaten this kind of creature three times.",
    197: "Learn the foe's spell: be the first to gather 30 of each mana it needs.",
    198: "Skull runs take that mana from the other side instead of life.",
    199: "A swap that makes no run costs 5 of that mana.",
    200: "This foe is warded: some of your spells may fail against it.",
})
TEXTS.update({
    21: "You start", 22: "The foe starts", 24: "(higher initiative)",
    25: "{0} in a row!", 26: "Extra turn!", 27: "A wild tile!", 28: "Five runs!",
    29: "+{0} experience", 30: "Blocked!", 31: "No moves left", 32: "All mana is lost",
    33: "No run: -5 life", 34: "Lucky!", 35: "Extra turn!", 36: "Victory!", 37: "Defeat!",
    38: "Victory!", 39: "Skipped turns: {0}", 40: "-{0}", 41: "-{0}", 42: "Defeat!",
    43: "New tiles", 44: "Get ready", 55: "/", 56: "x",
})
for kind in range(4, 20):
    TEXTS[218 + kind] = "Creature %d" % (kind - 3)   # the kind names: the classes, then the creatures


STATES.update({
    12: dict(enter=1, frame=20),                 # startMatch: a new board falls in
    9: dict(enter=2, frame=19),                  # who starts; 69 once the message is gone
    21: dict(enter=21, frame=20, timeout=1),     # the moves on the board; none: new tiles
    3: dict(frame=9),                            # cursor: keys move it, fire selects
    4: dict(frame=8),                            # selected, cursor box hidden; 69 after 100 ms
    5: dict(frame=10),                           # selected: a direction swaps, fire drops it
    11: dict(enter=11, frame=8),                 # the swap slides; 69 after 200 ms
    8: dict(enter=16, frame=20, timeout=1),      # clears the marked runs, tiles fall; 63
    7: dict(enter=12, frame=8, timeout=400),     # marks runs again: none, 69 after 200 ms
    6: dict(enter=11, frame=8),                  # no run: the swap slides back
    13: dict(enter=25, frame=24),                # the spells beside the board: up/down choose
    22: dict(frame=23),                          # saves the game with the battle in it; 69
    10: dict(frame=31),                          # the end message (board hidden); 69 after it
})

MOVE_DONE = [                                    # the move's runs are all cleared
    (3, 0, 6),                                   # the swap made no run: it slides back
    (6, 0, 10),                                  # a side is out of life: the end
    (18, 5, 21),                                 # extra turn: same side again
    (0, 3, 21),                                  # passTurn: the other side's turn
]
AFTER_PENALTY = [(6, 0, 10), (0, 0, 3)]
CAST = [(0, 12, 8)]                              # after a spell: mark runs, clear, drop
SUBROUTINES += [MOVE_DONE, AFTER_PENALTY, CAST]

TRANSITIONS += [
    (12, 63, 0, 0, 9),
    (9, 69, 0, 0, 22),                           # the battle goes into the game record
    (22, 69, 0, 3, 21),                          # passTurn: the first turn
    (21, 61, 1, 0, 3),                           # nothing falls: there are moves
    (21, 63, 0, 0, 21),                          # new tiles landed: look again
    (3, 0, 128 + 36, 0, -3),                     # never shown: fire stays with the cursor
    (3, 65, 0, 0, 4),
    (4, 69, 0, 0, 5),
    (5, 0, 128 + 36, 0, -3),
    (5, 65, 0, 0, 3),
    (5, 64, 0, 7, 11),                           # beginSwap
    (11, 69, 0, 12, 8),                          # mark the runs
    (8, 63, 0, 14, 7),                           # landed: drop the swap cells, mark again
    (8, 61, 1, 0, SUB0 + SUBROUTINES.index(MOVE_DONE)),   # nothing was cleared
    (7, 61, 0, 0, 8),                            # runs marked: clear them
    (7, 69, 0, 0, SUB0 + SUBROUTINES.index(MOVE_DONE)),
    (6, 69, 0, 6, SUB0 + SUBROUTINES.index(AFTER_PENALTY)),  # the 5-point penalty
    (3, 17, 24, 103, 13),                        # Spells: openDialog, the spell list
    (4, 17, 24, 103, 13),
    (3, 66, 0, 103, 13),                         # the computer opens its spells
    (13, 0, 11, 27, SUB0 + SUBROUTINES.index(CAST)),      # cast the chosen spell
    (13, 66, 0, 27, SUB0 + SUBROUTINES.index(CAST)),      # the computer casts
    (13, 8, 15, 26, 3),                          # Back, on the hero's turn (isFirstSide): endTurn
    (13, 24, 128 + 36, 0, -3),
    (10, 69, 0, 32, 111),                        # handleFrame: the outcome; back to the map (MAP)
]
for st in (3, 5):
    TRANSITIONS.append((st, 70, 0, 96, 81))      # a tutorial hint waits: beginPhaseA, over the board
TRANSITIONS.append((13, 70, 0, 98, -3))          # passed over beside the spells
for st in (5, 6, 7, 8, 9, 11):
    TRANSITIONS.append((st, 17, 128 + 36, 0, -3))
LABELS[17] = "Spells"

# The battle's Menu (14), on the cursor, opens the in-battle menu (14: the options' command set,
# over the board): Sound on/off, Help, the Music and Effects levels; Back goes on with the battle.
# Its Help lists four of the help topics (15) and opens their pages (17), over the board too.
STATES.update({
    14: dict(frame=85),
    15: dict(frame=85, kind=2),
    17: dict(kind=1),
})
TRANSITIONS += [
    (3, 14, 0, 0, 14),
    (14, 7, 0, 0, -2),
    (14, 16, 0, 62, -3),                         # toggleSound
    (14, 27, 128 + 36, 0, -3),                   # Language: not here (it ends in the main menu)
    (14, 29, 0, 0, 15),                          # Help
    (14, 40, 0, 116, -3),
    (14, 41, 0, 117, -3),
    (14, 45, 0, 164, -4),                        # Back: saves the settings, the battle goes on
    (15, 7, 0, 0, 17),
    (15, 8, 0, 0, -4),
    (17, 8, 0, 0, -4),
]
for st in (4, 5, 6, 7, 8, 9, 10, 11, 12):
    TRANSITIONS.append((st, 14, 128 + 36, 0, -3))   # Menu only on the cursor

# The 45 spells (AppTHQpuqu.loadSlot): spell i costs 5 + i // 4 of mana colour i % 4 and does one
# of five things (executeOp's opcodes). Which class learns which spell is the hero's file
# (/spellclassesandlevels, with the new game).
SPELL_KINDS = [
    ("Strike", lambda i: (2, 4 + i // 5, 0, 0, 0, 0)),           # damage
    ("Mend", lambda i: (1, 5 + i // 5, 0, 0, 0, 0)),             # heal
    ("Drain", lambda i: (14, 2 + i // 10, 0, 0, 0, 0)),          # the foe loses mana
    ("Skulls", lambda i: (15, 1 + i % 4, 7, 0, 0, 0)),           # one colour's tiles to skulls
    ("Haste", lambda i: (5, 0, 0, 2, 2, 0)),                     # extra turn, a small hit
]
for i in range(45):
    TEXTS[274 + i] = "%s %d" % (SPELL_KINDS[i % 5][0], 1 + i // 5)
TEXTS.update({319: "Hit {0}", 320: "Heal {0}", 321: "Mana {0}", 328: "The foe loses {0} mana",
              331: "{0} turn into {1}", 334: "Extra turn", 351: "skull", 352: "skulls",
              353: "{0} tile", 354: "{0} tiles"})
for i, colour in enumerate(["green", "red", "yellow", "blue"]):   # tile types 1 to 4
    TEXTS[346 + i] = colour


def spell_files():
    effects, mana = bytearray(), bytearray()
    for i in range(45):
        effects += bytes(v & 0xFF for v in SPELL_KINDS[i % 5][1](i))
        cost = [0, 0, 0, 0]
        cost[i % 4] = 5 + i // 4
        mana += bytes(cost)
    return {
        "spelleffects": bytes(effects),
        "spellmanarequirements": bytes(mana),
        "firstrunes": bytes(k % 26 for k in range(20)),      # a rune per unit kind
        "attunementdifficulties": bytes([10] * 26),          # tiles needed per rune
    }


# ---------------------------------------------------------------------------------------------
# New game, the travel map and the saved game. New game (38 -> 45) loads the four class portraits
# with bit 16 (handleCommand: the new game's reset, the tutorial hints start)
# and shows the 2x4 portrait grid (44: handleCharacterInput); Select creates the hero
# (createCharacter), then 57 loads the map scene and saves the new game. Continue (38 -> 53)
# reads the game record "puqugf" (with the portraits: no record leads on to the grid), then 54
# loads the map scene; a record saved in a battle goes back into that battle, else entering the
# map offers the story quest that starts there (its road is revealed). The map (MAP) runs handleTurn: the arrow keys step to a known neighbour (command 0,
# confirmTarget) and the slide's end (69) may place a random route event (tryRandomRouteEvent);
# a road with an event stops halfway (setTargetFromMove) and meets the gate's creature
# (swapInGateCompanion) in the battle (BATTLE; what follows the battle is the battle's). Fire
# opens the game menu (46) beside the hero: the Music and Effects levels (their dots), Hero (the
# hero menu) and Main menu, which saves the game first (49). Its Language (42, labelled as the
# language list's title 117) is not shown: a new language reloads the strings in the main menu.
# ---------------------------------------------------------------------------------------------

MAP = 111

LABELS.update({43: "Hero", 44: "Main menu"})

CLASSES = [  # (class name 218 + k, description 263 + k, stats: the seven bases of SongData.setup)
    ("Warrior", "Strong in red mana and in attack.", [6, 12, 6, 6, 12, 6, 10]),
    ("Druid", "Strong in green mana and in life.", [12, 6, 6, 6, 8, 6, 12]),
    ("Mage", "Strong in blue mana and in initiative.", [6, 6, 6, 12, 8, 12, 8]),
    ("Cleric", "Strong in yellow mana and in life.", [6, 6, 12, 6, 8, 8, 12]),
]
HEROES = ["Arn", "Bryn", "Cael", "Dara", "Edda", "Finn", "Gwen", "Hale"]  # 255 + portrait

TEXTS.update({7: "", 13: "Choose your hero"})    # 7: the game menu's title (none)
TEXTS.update({  # the map's tutorial hints (string 156 + hint; 25 to 27 on the map, 28 to 30 at a level-up)
    181: "You know more than one place now.",   # hint 25
    182: "Walk the roads with the arrow keys.", 183: "Fire opens the game menu; its Main menu saves the game.",
    184: "A new level! Each level gives stat points.",               # hints 28 to 30: the level-up
    185: "Up and Down choose a stat, Right spends a point on it, Left takes it back.",
    186: "New levels teach new spells; towns train stats for gold.",
    188: "A quest opened new roads: they lead to its place.",      # hint 32: four places known
    187: "Finished quests pay experience and gold.",                 # hint 31: a quest finished
    189: "While this quest is held, each creature you beat leaves its rune.",   # 33, 34: quest 2 taken
    190: "Found runes are in the hero menu, under Runes: attune one, then put it on.",
    191: "Your quests are listed in the hero menu, under Quests.",   # hint 35: a level-up closed
})
for k, (name, text, stats) in enumerate(CLASSES):
    TEXTS[218 + k] = name
    TEXTS[263 + k] = text
for i, name in enumerate(HEROES):
    TEXTS[255 + i] = name


# Map and hero art: animation 59 the dots of a road (frame 1 a travelled one), 66-69 the node
# icons by type (towns 0 and 3, frame 1 where the hero stands), 74-81 the eight portraits, which
# the grid shows and the map uses as the hero's marker (a block in the class's colour).
MAP_PAL = len(PALETTE)
PALETTE.extend([(0x8B, 0x5A, 0x2B), (0x2E, 0x7D, 0x32), (0x20, 0x20, 0x20),
                (0xC0, 0x30, 0x30), (0x30, 0xA0, 0x30), (0x30, 0x50, 0xC0), (0xD0, 0xB0, 0x20),
                (0x80, 0x20, 0x20), (0x20, 0x68, 0x20), (0x20, 0x34, 0x80), (0x88, 0x74, 0x14)])


def block(w, h, colour, border):
    return (w, h, bytes(border if x in (0, w - 1) or y in (0, h - 1) else colour
                        for y in range(h) for x in range(w)))


def map_images(first):
    """The road, node and portrait images, numbered from first; sets their REFS and BOXES."""
    imgs = [block(3, 3, 2, 2), block(3, 3, 1, 1)]
    REFS[59], BOXES[59] = [first, first + 1], (3, 3)
    for t in range(4):
        colour = MAP_PAL + (0 if t in (0, 3) else 1)
        REFS[66 + t], BOXES[66 + t] = [first + len(imgs), first + len(imgs) + 1], (12, 12)
        imgs += [block(12, 12, colour, MAP_PAL + 2), block(12, 12, colour, 1)]
    for p in range(8):
        REFS[74 + p], BOXES[74 + p] = [first + len(imgs)], (24, 24)
        imgs.append(block(24, 24, MAP_PAL + 3 + p, MAP_PAL + 2))
    return imgs


def rune_images(first):
    """The rune puzzle's progress icons (animation 58): frame 0 a tile cleared, 1 one to clear."""
    REFS[58], BOXES[58] = [first, first + 1], (12, 12)
    return [block(12, 12, ARROW_PAL + 1, 1), block(12, 12, ARROW_PAL + 3, 2)]


# The battle's background (animation 36, tiled over the whole screen by drawHeader each frame): a
# solid dark block, so each frame paints the screen behind the board and the panels.
BACK_PAL = len(PALETTE)
PALETTE.append((0x18, 0x20, 0x30))


def background_images(first):
    REFS[36] = [first]
    return [(64, 16, bytes([BACK_PAL]) * (64 * 16))]


def class_stats(r, row):
    row[1:15:2] = CLASSES[r][2]      # players use the bases only (columns 1, 3, .. 13)
    row[2:15:2] = [1] * 7            # a class's growth columns: stat points a unit of each stat


def quests_fill(r, row):
    # Columns: 0 offered at, 1 its offer's first dialogue line (table 8), 2 the quest's place
    # (the road there is revealed), 3 the line there, 4-7 the creatures to beat there (-1 none),
    # 8 where to go back, 9 the line there, 10/11 experience and gold, 12 up to this level, 13 the
    # creatures' count. The story quests after the last never start (-1) and hold no level back.
    row[0] = -1
    row[12] = 20
    if r < len(QUESTS):
        row[:] = QUESTS[r]


def dialogue_fill(r, row):
    # 0: 1 starts a dialogue, 0 runs on from the line before; 1 the speaker and 3 the one spoken
    # to (table 12); 4: the hero's name goes into the line.
    row[0] = 1
    if r < len(DIALOGUE):
        row[0], row[1], row[3], row[4] = DIALOGUE[r][:4]


def spell_classes():
    # /spellclassesandlevels: per spell its class and minimum level; 40 spells, ten a class, from
    # level 2 on (a new hero knows none), and five of kind 4 (learned from foes).
    out = bytearray()
    for i in range(45):
        out += bytes([i % 4, 2 + 2 * (i // 4)]) if i < 40 else bytes([4, 1])
    return bytes(out)


ENTER_MAP = [(56, 121, 128),         # a story quest starts here: offerStoryQuest, its offer
             (0, 0, MAP)]
ARRIVED = [(65, 141, BATTLE),        # stopped halfway at a route event: its creature, the battle
           (0, 149, MAP)]            # at a node: maybe a random route event (from level 2)
STEP = [(65, 160, MAP),              # a route event waits on the road: slide halfway
        (0, 66, MAP)]                # confirmTarget: slide to the next node
CONTINUE = [(47, 0, 54),             # the record held a hero: load the map
            (0, 0, 44)]              # no saved game: choose a hero
SUBROUTINES += [ENTER_MAP, ARRIVED, STEP, CONTINUE]
CONTINUED = [(57, 86, BATTLE),       # the record holds a battle: take it up (mode kept)
             (0, 0, SUB0 + SUBROUTINES.index(ENTER_MAP))]
SUBROUTINES += [CONTINUED]

STATES.update({
    45: dict(frame=70, enter=84, once=103),     # new game: loads the portraits with bit 16
    44: dict(frame=47, enter=46),               # the portrait grid
    57: dict(frame=115),                        # loads the map scene, saves the game (new, or after a battle)
    53: dict(frame=42, enter=84, once=103),     # continue: reads "puqugf", loads the portraits
    54: dict(frame=114),                        # loads the map scene
    MAP: dict(frame=158),                       # handleTurn
    46: dict(frame=85),                         # game menu
    49: dict(frame=45),                         # saving: "puqugf", the scene stays
    81: dict(),                                 # a tutorial hint: string 156 + hint
})

TRANSITIONS += [
    (45, 69, 0, 0, 44),
    (44, 7, 0, 49, 57),                          # createCharacter
    (44, 8, 0, 0, 59),                           # back to the main menu
    (57, 69, 0, 0, SUB0 + SUBROUTINES.index(ENTER_MAP)),
    (53, 69, 0, 0, SUB0 + SUBROUTINES.index(CONTINUE)),
    (54, 69, 0, 0, SUB0 + SUBROUTINES.index(CONTINUED)),
    (MAP, 0, 0, 0, SUB0 + SUBROUTINES.index(STEP)),
    (MAP, 69, 0, 0, SUB0 + SUBROUTINES.index(ARRIVED)),
    (MAP, 70, 0, 97, 81),                        # a tutorial hint waits: beginPhaseB, its screen
    (81, 0, 0, 98, -4),                          # Continue: discardFirst (the next hint follows)
    (81, 10, 0, 99, -4),                         # Skip: markAllHintsSeen drops the queued hints
    (MAP, -8, 0, 0, 46),                         # fire: the game menu
    (46, 7, 0, 0, -2),
    (46, 8, 0, 164, -4),                         # Back: saves the settings
    (46, 40, 0, 116, -3),                        # Music level: next level
    (46, 41, 0, 117, -3),                        # Effects level: next level
    (46, 42, 128 + 36, 0, -3),                   # Language: not here (it ends in the main menu)
    (46, 43, 0, 0, 40),                          # Hero: the hero menu
    (46, 44, 0, 164, 49),                        # Main menu: saves the settings and the game
    (49, 69, 0, 0, 59),
]


# Levelling. After each won battle, once the experience reaches the next level, levelUp raises the
# level (the hero learns the level's spells); the map then opens the level-up screen (71, handleTurn
# queues command 1 while the level-up is pending; showLevelUp queues its tutorial notice, hints 28
# to 30). Up/Down choose a stat (cycleSelection, the stat's description follows: showStatInfo),
# Right spends a stat point on it and Left takes it back (handleStatInput); Select, shown once all
# are spent, shows the spells of the new levels (138) if any, then ends the level-up
# (confirmLevelUp). Arriving in a town opens the training (72): Up/Down choose, Train buys a point
# of the stat for gold, Back.
STAT_NAMES = ["Green mana", "Red mana", "Yellow mana", "Blue mana", "Attack", "Initiative", "Life"]
STAT_TEXTS = ["A battle starts with more of this mana, runs of its tiles give more, and more fits."] * 4 + [
    "Runs of skulls hurt the foe more.", "The side with more starts a battle; won battles give more gold.",
    "More hit points in battle; won battles give more experience."]
for i, name in enumerate(STAT_NAMES):
    TEXTS[201 + i] = name + ":|" + STAT_TEXTS[i]     # the description box (statName)
    TEXTS[267 + i] = name                            # the list rows (statDescription)
TEXTS.update({17: "Choose a stat", 19: " stat points left", 20: " gold", 51: "Level up!",
              54: ",", 155: "New spells:|{0}"})
LABELS.update({22: "Train", 23: "Back"})
LEVEL_UP = [(70, 54, 57),            # the experience reaches the next level: levelUp
            (0, 0, 57)]               # the battle over, 57 loads the map scene and saves the game
LEVEL_DONE = [(27, 0, 138),          # spells of the new levels: shown (getPrompt)
              (0, 140, MAP)]         # else confirmLevelUp
SUBROUTINES += [LEVEL_UP, LEVEL_DONE]
STATES.update({
    71: dict(frame=134, enter=166, kind=2),     # level-up: the stat list and its description
    72: dict(frame=134, enter=166, kind=2),     # training
    138: dict(kind=1),                          # the new spells (getPrompt)
})
TRANSITIONS += [
    (71, 7, 128 + 63, 0, SUB0 + SUBROUTINES.index(LEVEL_DONE)),   # once no stat points are left
    (71, 23, 128 + 36, 0, -3),                   # not shown
    (138, 0, 0, 140, MAP),                       # confirmLevelUp
    (72, 22, 64, 137, -3),                       # Train, shown while the gold pays: trainStat
    (72, 23, 0, 0, -4),
]
for st in (71, 72):
    TRANSITIONS += [(st, -1, 0, 85, -3), (st, -6, 0, 85, -3),   # Up/Down: cycleSelection
                    (st, 70, 0, 0, 81)]                          # a tutorial hint waits
TRANSITIONS += [(71, -2, 0, 136, -3), (71, -5, 0, 136, -3)]     # Left/Right: handleStatInput


# Spells and runes. The game menu's Hero (43) opens the hero menu (40, the hero's panel beside it).
# Its Spells opens the known spells (67): Select takes one into the hand (while fewer than six and
# not all known are in it), Remove takes it out. Its Runes, shown once a rune is found, opens the
# found runes (68): Select puts an attuned one on or takes it off (at most three, condition 31);
# Attune starts a rune's puzzle (mode 2, alone on the board: clear as many of its tiles as the
# rune needs); a win attunes it, and after every battle the mode is a duel again.
LABELS.update({37: "Spells", 38: "Runes", 20: "Attune", 21: "Remove"})
TEXTS.update({15: "Up to six spells in the hand", 16: "Up to three runes", 18: " in use",
              46: "Tiles to clear:", 152: "Attune {0}"})
TEXTS.update({11: "Level", 12: "Next level at {0}"})   # the hero panel (drawItemDetails)
for i in range(26):
    TEXTS[361 + i] = "Rune %d" % (1 + i)
STATES.update({
    40: dict(frame=85),                         # hero menu
    67: dict(enter=166, kind=2),                # the known spells; the hand marks
    68: dict(frame=85, kind=2),                 # the found runes; the equipped marks
})
TRANSITIONS += [
    (40, 7, 0, 0, -2),
    (40, 8, 0, 0, -4),
    (40, 36, 128 + 36, 0, -3),                   # not shown (no screen yet)
    (40, 37, 0, 0, 67),
    (40, 38, 128 + 41, 0, 68),                   # shown once a rune is found
    (67, 7, 33, 153, -3),                        # into the hand
    (67, 21, 34, 153, -3),                       # Remove: out of the hand
    (67, 8, 0, 0, -4),
    (67, -1, 0, 166, -3),                        # Up/Down: the next spell and its description
    (67, -6, 0, 166, -3),
    (68, 7, 31, 105, -3),                        # put the rune on or take it off
    (68, 20, 30, 104, BATTLE),                   # Attune, a rune not yet attuned: its puzzle (mode 2)
    (68, 21, 128 + 36, 0, -3),
    (68, 8, 0, 0, -4),
]

# Quests. Entering the map at the start, the elder offers the first story quest (its road is
# revealed). A quest's current dialogue line runs on while the next line continues it: the map
# then plays the rest (command 1, 104). Arriving at a node selects the quest held for it
# (selectTile): at a quest's place its creature waits (the battle), and a won battle that no road
# event started counts the creature (advanceQuestObjective); back where the quest began it ends
# with the reward (completeQuest, 134), and the elder then offers the next story quest. An offer
# shows its dialogue (128), its description (129), and Continue accepts it. Continue steps
# through a dialogue's lines, Skip jumps to its end. The hero menu's Quests lists the held
# quests (66).
QUESTS = [  # the rows of table 11 (see quests_fill)
    [0, 0, 3, 1, 4, -1, -1, -1, 0, 2, 50, 20, 20, 1],
    [0, 4, 7, 6, 5, -1, -1, -1, 0, 7, 80, 30, 20, 1],
    [0, 9, 10, 11, 7, -1, -1, -1, 0, 12, 120, 40, 20, 1],
]
DIALOGUE = [  # (starts, speaker, spoken to (-1 none), name) and the line (string 474 + row)
    (1, 1, 0, 1, "Welcome, {0}. A creature waits at the tower east of here."),
    (0, 0, -1, 0, "I must beat the creature at the tower."),
    (1, 0, -1, 0, "The creature of the tower is beaten."),
    (0, 0, -1, 0, "Back to the elder!"),
    (1, 1, 0, 1, "Well done, {0}! One more task: a creature guards the old mill."),
    (0, 1, 0, 0, "Drive it away and come back to me."),
    (1, 0, -1, 0, "To the old mill!"),
    (1, 0, -1, 0, "The mill is free."),
    (0, 0, -1, 0, "Back to the elder!"),
    (1, 1, 0, 1, "You grow strong, {0}. Beaten creatures may leave a rune now."),
    (0, 1, 0, 0, "A creature hides at the old well. Beat it and come back."),
    (1, 0, -1, 0, "To the old well!"),
    (1, 0, -1, 0, "The well is safe."),
    (0, 0, -1, 0, "Back to the elder!"),
]
for i, line in enumerate(DIALOGUE):
    TEXTS[474 + i] = line[4]
TEXTS.update({
    14: "Your quests", 142: "Quest done!|+{0} experience|+{1} gold", 241: "Elder",
    434: "The tower", 435: "The old mill", 436: "The old well",
    454: "Beat the creature at the tower east of the town, then go back to the elder.",
    455: "Beat the creature at the old mill, then go back to the elder.",
    456: "Beat the creature at the old well, then go back to the elder. While this quest is held, "
         "a beaten creature leaves its rune.",
})
LABELS[36] = "Quests"


def speakers_fill(r, row):
    # 0: 0 the hero (name and portrait his own), 1 a speaker named by string 240 + row; 1: portrait
    row[:] = [0, 0] if r == 0 else [1, 75]


QUEST_HERE = [(54, 145, BATTLE),     # its place: swapToObjectiveCompanion, the battle
              (52, 129, 134),        # back where it began: completeQuest, the reward
              (0, 149, MAP)]
SUBROUTINES += [QUEST_HERE]
AT_NODE = [(53, 0, SUB0 + SUBROUTINES.index(QUEST_HERE)),    # a held quest's place
           (56, 121, 128),           # a story quest starts here: offerStoryQuest
           (61, 0, 72),              # a town: the training
           (0, 149, MAP)]            # else maybe a random route event
PENDING = [(39, 0, 104),             # the quest's dialogue runs on: play it
           (62, 133, 71),            # else a level-up waits: showLevelUp, saveStats, the screen
           (0, 0, MAP)]
LINES_NEXT = [(39, 39, 104), (0, 0, MAP)]       # incrementValue: the next line, else the map
OFFER_NEXT = [(39, 39, 128), (0, 0, 129)]       # the next line, else the description
AFTER_REWARD = [(56, 121, 128), (0, 0, MAP)]
MODE_0 = [(0, 86, SUB0 + SUBROUTINES.index(LEVEL_UP))]   # the next battle is a duel again (mode 0)
SUBROUTINES += [AT_NODE, PENDING, LINES_NEXT, OFFER_NEXT, AFTER_REWARD, MODE_0]
AFTER_BATTLE = [(26, 38, SUB0 + SUBROUTINES.index(LEVEL_UP)),   # won, no road event: the quest's creature
                (0, 0, SUB0 + SUBROUTINES.index(MODE_0))]
SUBROUTINES += [AFTER_BATTLE]
ARRIVED[1] = (0, 102, SUB0 + SUBROUTINES.index(AT_NODE))    # selectTile
STATES.update({
    104: dict(kind=1),                          # the quest's dialogue on the map (getMessage)
    128: dict(kind=1),                          # the offer's dialogue (getHeader)
    129: dict(kind=1),                          # the offered quest's description (getFooter)
    134: dict(kind=1),                          # the reward (getLabel)
    66: dict(enter=166, kind=2),                # the quest log and the quest's description
})
TRANSITIONS[TRANSITIONS.index((10, 69, 0, 32, MAP))] = (10, 69, 0, 32, SUB0 + SUBROUTINES.index(AFTER_BATTLE))
TRANSITIONS[TRANSITIONS.index((40, 36, 128 + 36, 0, -3))] = (40, 36, 128 + 72, 0, 66)   # while a quest is held
TRANSITIONS += [
    (MAP, 1, 0, 0, SUB0 + SUBROUTINES.index(PENDING)),
    (104, 0, 0, 0, SUB0 + SUBROUTINES.index(LINES_NEXT)),
    (104, 10, 0, 125, MAP),                      # Skip: finishMessages
    (128, 0, 0, 0, SUB0 + SUBROUTINES.index(OFFER_NEXT)),
    (128, 10, 0, 125, 129),
    (129, 0, 0, 127, MAP),                       # acceptQuest
    (134, 0, 0, 0, SUB0 + SUBROUTINES.index(AFTER_REWARD)),
    (66, 8, 0, 0, -4),
    (66, 19, 128 + 36, 0, -3),                   # not shown
    (66, -1, 0, 166, -3),                        # Up/Down: the next quest and its description
    (66, -6, 0, 166, -3),
]

# Runes found. While story quest 2 is held, a won duel finds the foe's rune (handleFrame). Every
# battle's end shows the results (23, getNote: the experience and gold won and the rune found);
# its Continue runs what follows the battle. The found runes (68): entering shows the selected
# rune's description and notes the runes in use, whose bonuses the stats hold (finishTurn sets
# bitmask); the selection moves and the description follows it (tickGame); leaving moves the
# stat and mana-colour bonuses from those runes to the ones now in use (updateStates).
STATES.update({
    23: dict(kind=1),                           # the battle's results (getNote)
    68: dict(frame=109, leave=89, enter=107, kind=2),
})
TRANSITIONS[TRANSITIONS.index((10, 69, 0, 32, SUB0 + SUBROUTINES.index(AFTER_BATTLE)))] = (10, 69, 0, 32, 23)
TRANSITIONS += [
    (23, 0, 0, 0, SUB0 + SUBROUTINES.index(AFTER_BATTLE)),
]
TEXTS.update({149: "Experience +{0}|Gold +{1}", 151: "Found: {0}"})
MANA = ["green", "red", "yellow", "blue"]       # the mana colours 0 to 3 (the tiles' colours)
RUNE_TEXTS = [  # 387 + rune: what the rune does while it is in use (applyRule, castSpell)
    "One in ten of the foe's spells that need %s mana fails against you." % MANA[0],
    "One in ten of the foe's spells that need %s mana fails against you." % MANA[2],
    "A hit of more than 3 on you is 1 less.",
    "One in ten of the foe's spells that need %s mana fails against you." % MANA[3],
    "One in ten of the foe's spells that need %s mana fails against you." % MANA[1],
    "Life +3.", "Your hits of 3 or more are 2 stronger.", "Attack +3.", "Initiative +3.",
    "Each mana stat +1.", "When the foe casts a spell, you gain 5 of each mana.",
    "A foe whose skulls hit you takes 2 damage.", "A run of four takes 3 of each mana from the foe.",
    "Each mana stat +3.", "A hit of more than 7 on you is 3 less.",
    "One in ten of the foe's spells fails against you.", "You gain 5 of each mana.",
    "A run of four gives you 5 of each mana.", "Initiative +10.", "A wild tile gives you an extra turn.",
    "Your hits do double damage.", "Life +10.", "Attack +10.", "Your gold tiles also hit the foe for 2.",
    "Your experience tiles also hit the foe for 2.", "Your hits also give you as much of each mana.",
]
for i, text in enumerate(RUNE_TEXTS):
    TEXTS[387 + i] = text
TEXTS.update({  # a rune acts in battle ({0} its name)
    413: "{0}: 1 less", 414: "{0}: +2", 415: "{0}: the foe loses mana", 416: "{0}: extra turn",
    417: "{0}: +5 mana", 418: "{0}: the foe is hit", 419: "{0}: the foe is hit", 420: "{0}: +{1} mana",
})


# Companions. A won duel that no road event started recruits its creature while the hero does
# not know its spell (column 29 of table 13) and has not recruited it yet (condition 60,
# recruitCompanion), before the quest counts it (updateSlot may swap the foe to the quest's next
# creature). Road events are placed once a companion is known (condition 58) and bring a known
# companion; a won event battle takes its event off the road and brings the quest's creature back
# (startTargetRouteEvent); after an event's battle, won or lost, a later battle (a rune's puzzle
# before the next step) is no longer taken for the event's (clearCompanionSwap).
ROUTE_EVENT = [(58, 0, MAP),                    # no companion yet: no road event
               (0, 149, MAP)]                   # maybe a random route event
SUBROUTINES += [ROUTE_EVENT]
for sub in (AT_NODE, QUEST_HERE):
    sub[sub.index((0, 149, MAP))] = (0, 0, SUB0 + SUBROUTINES.index(ROUTE_EVENT))
OBJECTIVE = [(0, 38, SUB0 + SUBROUTINES.index(LEVEL_UP))]       # advanceQuestObjective
SUBROUTINES += [OBJECTIVE]
RECRUIT = [(60, 40, SUB0 + SUBROUTINES.index(OBJECTIVE)),
           (0, 0, SUB0 + SUBROUTINES.index(OBJECTIVE))]
EVENT_OVER = [(0, 144, SUB0 + SUBROUTINES.index(MODE_0))]       # clearCompanionSwap
SUBROUTINES += [EVENT_OVER]
EVENT_DONE = [(9, 150, SUB0 + SUBROUTINES.index(EVENT_OVER)),   # won: the event is gone
              (0, 0, SUB0 + SUBROUTINES.index(EVENT_OVER))]
SUBROUTINES += [RECRUIT, EVENT_DONE]
AFTER_BATTLE[0] = (26, 0, SUB0 + SUBROUTINES.index(RECRUIT))
AFTER_BATTLE.insert(1, (66, 0, SUB0 + SUBROUTINES.index(EVENT_DONE)))   # a road event's battle


def s32(v):
    return v & 0xFFFFFFFF


def table0():
    rows = []
    for st in range(STATE_COUNT):
        d = STATES.get(st, {})
        acts = (d.get("frame", 0) | d.get("leave", 0) << 8 | d.get("enter", 0) << 16
                | d.get("once", 0) << 24)
        info = 1 | d.get("task", NO_TASK) << 8 | d.get("timeout", 0) << 16
        menu = d.get("kind", 0) | d.get("box", 0) << 8 | d.get("title", 0) << 16
        rows.append([acts, info, menu])
    return [4, 4, 4], rows


def table1():
    return [1], [[SLOTS.get(c, 2)] for c in range(73)]


def table2_3():
    t2, t3 = [], []
    for sub in SUBROUTINES:
        t2.append([len(t3)])
        for cond, act, res in sub:
            t3.append([cond | act << 8 | res << 16])
    return ([2], t2), ([4], t3)


def table4():
    rows = []
    for st, cmd, cond, act, res in TRANSITIONS:
        rows.append([st | cmd << 16, cond | act << 8 | res << 16])
    return [4, 4], rows


def mask_table(count):
    return [4], [[ALL] for _ in range(count)]


def zeros(widths, count, fill=None):
    rows = []
    for r in range(count):
        row = [0] * len(widths)
        if fill:
            fill(r, row)
        rows.append(row)
    return widths, rows


def creatures_fill(r, row):
    for c in range(15, 19):
        row[c] = -1                  # no starting skills
    if r < 4:
        class_stats(r, row)
    if r >= 4:
        # Creatures (kinds 4-19), as SongData.setup reads them: column 0 life, 1-14 the seven
        # stats as base and growth per ten levels (four mana colours, attack, initiative, life),
        # 15-18 the spells they start with (-1 none), 19/20 experience and 21/22 gold given when
        # beaten (base, per level).
        row[0] = 4 + r
        row[1:15] = [4, 5, 4, 5, 4, 5, 4, 5, 5, 5, 3, 5, 6, 5]
        row[15:19] = [0, 5, 10, 15]  # Strike 1 to 4, one of each colour
        row[19:23] = [10, 4, 10, 3]
        row[29] = 40 + (r - 4) % 5   # its spell: one of the five learned from foes (class 4)


def map_nodes():
    # 13 nodes in rows of 5, 5 and 3; y counts up from the map's base line. Columns: x, y, linked
    # node, type (0 and 3 are towns), the exits by direction (down = smaller y, up, left, right;
    # -1 none), and two bits a destination for the first exit of a shortest path there.
    rows, pos = [], {}
    for n in range(13):
        pos[n] = (n % 5, n // 5)
    at = {v: k for k, v in pos.items()}
    exits = {}
    for n, (cx, cy) in pos.items():
        exits[n] = [at.get((cx, cy + 1), -1), at.get((cx, cy - 1), -1),
                    at.get((cx - 1, cy), -1), at.get((cx + 1, cy), -1)]
    first_code = [2, 0, 3, 1]
    for n, (cx, cy) in pos.items():
        step, seen, queue = {}, {n}, []
        for code, m in enumerate(exits[n]):
            if m >= 0 and m not in seen:
                seen.add(m); step[m] = code; queue.append(m)
        while queue:
            m = queue.pop(0)
            for k in exits[m]:
                if k >= 0 and k not in seen:
                    seen.add(k); step[k] = step[m]; queue.append(k)
        table = 0
        for d, code in step.items():
            table |= first_code[code] << (2 * d)
        kind = 0 if n == 0 else 3 if n in (6, 12) else 1
        rows.append([40 + cx * 100, 300 - cy * 80, -1, kind] + exits[n] + [table])
    return [2, 2, 1, 1, 1, 1, 1, 1, 4], rows


def xp_fill(r, row):
    row[0] = r * 100


def db_file():
    t2, t3 = table2_3()
    tables = [
        table0(),                               # 0 states
        table1(),                               # 1 command -> soft-key slot
        t2,                                     # 2 subroutine -> first row of table 3
        t3,                                     # 3 subroutine rows
        table4(),                               # 4 transitions
        mask_table(STRING_COUNT),               # 5 strings: scene mask
        mask_table(ANIMATION_COUNT),            # 6 animations: scene mask
        mask_table(CHANNEL_COUNT),              # 7 sounds: scene mask
        zeros([1] * 5, 126, dialogue_fill),     # 8 dialogue lines (one line each)
        zeros([1] * 5, 10),                     # 9 dialogue lines (content absent)
        map_nodes(),                            # 10 map nodes
        zeros([1] * 14, 19, quests_fill),       # 11 quests (the story quests)
        zeros([1, 1], 20, speakers_fill),       # 12 speakers: the hero and the elder
        zeros([1] * 30, 20, creatures_fill),    # 13 classes and creatures (content absent)
        zeros([4], 21, xp_fill),                # 14 experience per level
        zeros([1], 1),                          # 15 unused
        zeros([4], 7, lambda r, row: row.__setitem__(0, -2)),  # 16 data slots: all but scene 1
    ]
    out = bytearray(3)
    out.append(len(tables))
    for widths, rows in tables:
        out.append(len(widths))
        out += bytes(widths)
        out += struct.pack(">H", len(rows))
        for row in rows:
            for w, v in zip(widths, row):
                out += (v & ((1 << (8 * w)) - 1)).to_bytes(w, "big")
    return bytes(out)


# ---------------------------------------------------------------------------------------------
# Translations (/de /es /fr /it). WORDS gives each English text the game shows in German, Spanish,
# French and Italian. translated() looks a text up whole; a text not listed whole is translated
# line by line ('|'), a name ending in a number ("Rune 8") or a ':' from the word before it. Texts
# with no letters but the {n} markers (the "#n" ids nothing shows, "-{0}", "/") and the names in
# SAME stay as they are; any other text missing here stops the script. To add a translation, add
# the English text as it stands in TEXTS, LABELS or HELP with its four translations.
# ---------------------------------------------------------------------------------------------

SAME = {"AppTHQpuqu", "x"} | set(HEROES)

WORDS = {  # English: (de, es, fr, it)
    # soft keys, menus and help topics
    "Continue": ("Weiter", "Continuar", "Continuer", "Continua"),
    "Back": ("Zurück", "Atrás", "Retour", "Indietro"),
    "OK": ("OK", "OK", "OK", "OK"),
    "Select": ("Wählen", "Elegir", "Choisir", "Scegli"),
    "Exit": ("Beenden", "Salir", "Quitter", "Esci"),
    "Skip": ("Überspringen", "Saltar", "Passer", "Salta"),
    "More": ("Mehr", "Más", "Plus", "Altro"),
    "Menu": ("Menü", "Menú", "Menu", "Menu"),
    "Sound on/off": ("Ton an/aus", "Sonido sí/no", "Son oui/non", "Suono sì/no"),
    "Spells": ("Zauber", "Hechizos", "Sorts", "Incantesimi"),
    "Attune": ("Einstimmen", "Sintonizar", "Accorder", "Sintonizza"),
    "Remove": ("Entfernen", "Quitar", "Retirer", "Togli"),
    "Train": ("Trainieren", "Entrenar", "Entraîner", "Allena"),
    "Language": ("Sprache", "Idioma", "Langue", "Lingua"),
    "New game": ("Neues Spiel", "Nueva partida", "Nouvelle partie", "Nuova partita"),
    "Help": ("Hilfe", "Ayuda", "Aide", "Aiuto"),
    "Options": ("Optionen", "Opciones", "Options", "Opzioni"),
    "About": ("Info", "Acerca de", "À propos", "Info"),
    "More games": ("Mehr Spiele", "Más juegos", "Plus de jeux", "Altri giochi"),
    "Quests": ("Aufträge", "Misiones", "Quêtes", "Missioni"),
    "Runes": ("Runen", "Runas", "Runes", "Rune"),
    "Music": ("Musik", "Música", "Musique", "Musica"),
    "Effects": ("Effekte", "Efectos", "Effets", "Effetti"),
    "Hero": ("Held", "Héroe", "Héros", "Eroe"),
    "Main menu": ("Hauptmenü", "Menú principal", "Menu principal", "Menu principale"),
    "How to play": ("Spielanleitung", "Cómo jugar", "Comment jouer", "Come giocare"),
    "Travel": ("Reisen", "Viajar", "Voyager", "Viaggiare"),
    "Companions": ("Gefährten", "Compañeros", "Compagnons", "Compagni"),
    "Battle": ("Kampf", "Combate", "Combat", "Battaglia"),
    "Levels": ("Stufen", "Niveles", "Niveaux", "Livelli"),
    # help pages
    "Match three or more tiles of one colour in a row or a column to gain mana and hurt your foe.": (
        "Bilde Reihen aus drei oder mehr Steinen einer Farbe, waagrecht oder senkrecht, um Mana zu "
        "gewinnen und den Gegner zu treffen.",
        "Junta tres o más fichas de un color en una fila o columna para ganar maná y dañar a tu rival.",
        "Alignez trois jetons ou plus d'une couleur en ligne ou en colonne pour gagner du mana et "
        "blesser l'ennemi.",
        "Allinea tre o più tessere di un colore in riga o in colonna per ottenere mana e colpire il "
        "nemico."),
    "Move the cursor with the arrow keys and swap two neighbouring tiles with Select.": (
        "Bewege den Cursor mit den Pfeiltasten und tausche zwei benachbarte Steine mit Wählen.",
        "Mueve el cursor con las flechas e intercambia dos fichas vecinas con Elegir.",
        "Déplacez le curseur avec les flèches et échangez deux jetons voisins avec Choisir.",
        "Muovi il cursore con le frecce e scambia due tessere vicine con Scegli."),
    "People in towns offer quests. Accept one, travel to its place and win the duel there, then go "
    "back for the reward.": (
        "In den Städten bieten Leute Aufträge an. Nimm einen an, reise an seinen Ort, gewinne dort das "
        "Duell und kehre für die Belohnung zurück.",
        "En los pueblos te ofrecen misiones. Acepta una, viaja a su lugar, gana allí el duelo y vuelve "
        "a por la recompensa.",
        "Dans les villes, on vous propose des quêtes. Acceptez-en une, allez sur place, gagnez le duel "
        "puis revenez chercher la récompense.",
        "Nei paesi la gente offre missioni. Accettane una, raggiungi il suo luogo, vinci il duello e "
        "torna per la ricompensa."),
    "On the map, choose a place to travel to. Enemies may wait on the road.": (
        "Wähle auf der Karte einen Ort als Reiseziel. Unterwegs können Feinde warten.",
        "En el mapa, elige un lugar al que viajar. En el camino pueden esperar enemigos.",
        "Sur la carte, choisissez un lieu où aller. Des ennemis peuvent attendre en route.",
        "Sulla mappa scegli un luogo dove andare. Lungo la strada possono attendere nemici."),
    "Some creatures you beat in a quest's duel join you as companions. From then on they wait on "
    "the roads, where you meet them in a duel.": (
        "Manche Kreaturen, die du im Duell eines Auftrags besiegst, werden deine Gefährten. Danach "
        "warten sie auf den Wegen, wo du ihnen im Duell begegnest.",
        "Algunas criaturas que vences en el duelo de una misión se unen a ti como compañeros. Desde "
        "entonces esperan en los caminos, donde te enfrentas a ellas en duelo.",
        "Certaines créatures battues dans le duel d'une quête deviennent vos compagnons. Ensuite, "
        "elles attendent sur les routes, où vous les affrontez en duel.",
        "Alcune creature battute nel duello di una missione diventano tue compagne. Da allora "
        "attendono lungo le strade, dove le affronti in duello."),
    "You and the computer take turns on an 8x8 board. The side whose hit points run out loses the "
    "duel.": (
        "Du und der Computer zieht abwechselnd auf einem 8x8-Feld. Wer keine Lebenspunkte mehr hat, "
        "verliert das Duell.",
        "Tú y el ordenador jugáis por turnos en un tablero de 8x8. Pierde el duelo quien se queda sin "
        "puntos de vida.",
        "Vous et l'ordinateur jouez chacun votre tour sur un plateau de 8x8. Le camp qui n'a plus de "
        "points de vie perd le duel.",
        "Tu e il computer giocate a turno su una scacchiera 8x8. Chi esaurisce i punti vita perde il "
        "duello."),
    "Spells cost mana. Equip up to six spells and cast them in battle on your turn.": (
        "Zauber kosten Mana. Nimm bis zu sechs Zauber in die Hand und wirke sie im Kampf, wenn du am "
        "Zug bist.",
        "Los hechizos cuestan maná. Equipa hasta seis y lánzalos en combate en tu turno.",
        "Les sorts coûtent du mana. Équipez jusqu'à six sorts et lancez-les en combat pendant votre "
        "tour.",
        "Gli incantesimi costano mana. Equipaggiane fino a sei e lanciali in battaglia nel tuo turno."),
    "Duels give experience. Each new level gives points to spend on your stats.": (
        "Duelle bringen Erfahrung. Jede neue Stufe gibt Punkte für deine Werte.",
        "Los duelos dan experiencia. Cada nivel nuevo da puntos para tus atributos.",
        "Les duels rapportent de l'expérience. Chaque niveau donne des points de caractéristique.",
        "I duelli danno esperienza. Ogni nuovo livello dà punti da spendere nelle caratteristiche."),
    # the start, the about page and the "more games" link
    "Game over": ("Spiel vorbei", "Fin del juego", "Partie terminée", "Fine partita"),
    "Loading...": ("Lädt...", "Cargando...", "Chargement...", "Caricamento..."),
    "Please wait...": ("Bitte warten...", "Espera...", "Patientez...", "Attendere..."),
    "Saving...": ("Speichert...", "Guardando...", "Sauvegarde...", "Salvataggio..."),
    "More games are on the web page.": (
        "Mehr Spiele gibt es auf der Webseite.", "Hay más juegos en la página web.",
        "D'autres jeux sont sur la page web.", "Altri giochi sono sulla pagina web."),
    "Version {0}": ("Version {0}", "Versión {0}", "Version {0}", "Versione {0}"),
    "More games at {0}": ("Mehr Spiele auf {0}", "Más juegos en {0}", "Plus de jeux sur {0}",
                          "Altri giochi su {0}"),
    "Opening {0}": ("Öffne {0}", "Abriendo {0}", "Ouverture de {0}", "Apertura di {0}"),
    # the battle's messages
    "You start": ("Du beginnst", "Empiezas tú", "Vous commencez", "Inizi tu"),
    "The foe starts": ("Der Gegner beginnt", "Empieza el rival", "L'ennemi commence",
                       "Inizia il nemico"),
    "(higher initiative)": ("(höhere Initiative)", "(más iniciativa)", "(plus d'initiative)",
                            "(più iniziativa)"),
    "{0} in a row!": ("{0} in einer Reihe!", "{0} en línea!", "{0} alignés!", "{0} in fila!"),
    "Extra turn!": ("Extrazug!", "Turno extra!", "Tour bonus!", "Turno extra!"),
    "A wild tile!": ("Ein Joker!", "Un comodín!", "Un joker!", "Un jolly!"),
    "Five runs!": ("Fünf Reihen!", "Cinco líneas!", "Cinq lignes!", "Cinque file!"),
    "+{0} experience": ("+{0} Erfahrung", "+{0} de experiencia", "+{0} expérience",
                        "+{0} esperienza"),
    "Blocked!": ("Abgewehrt!", "Bloqueado!", "Bloqué!", "Bloccato!"),
    "No moves left": ("Keine Züge mehr", "No quedan jugadas", "Plus de coups", "Nessuna mossa"),
    "All mana is lost": ("Alles Mana ist weg", "Se pierde todo el maná", "Tout le mana est perdu",
                         "Tutto il mana è perso"),
    "No run: -5 life": ("Keine Reihe: -5 Leben", "Sin línea: -5 vida", "Pas de ligne: -5 vie",
                        "Nessuna fila: -5 vita"),
    "Lucky!": ("Glück gehabt!", "Suerte!", "Quelle chance!", "Fortuna!"),
    "Victory!": ("Sieg!", "Victoria!", "Victoire!", "Vittoria!"),
    "Defeat!": ("Niederlage!", "Derrota!", "Défaite!", "Sconfitta!"),
    "Skipped turns: {0}": ("Ausgesetzte Züge: {0}", "Turnos perdidos: {0}", "Tours passés: {0}",
                           "Turni saltati: {0}"),
    "New tiles": ("Neue Steine", "Fichas nuevas", "Nouveaux jetons", "Nuove tessere"),
    "Get ready": ("Mach dich bereit", "Prepárate", "Préparez-vous", "Preparati"),
    # the tutorial hints (156 + hint)
    "A duel! Swap two neighbouring tiles to make a run of three or more.": (
        "Ein Duell! Tausche zwei benachbarte Steine, um eine Reihe aus drei oder mehr zu bilden.",
        "Un duelo! Intercambia dos fichas vecinas para formar una línea de tres o más.",
        "Un duel! Échangez deux jetons voisins pour former une ligne de trois ou plus.",
        "Un duello! Scambia due tessere vicine per formare una fila di tre o più."),
    "While you learn, the foe does not move. The side whose life runs out loses.": (
        "Solange du lernst, zieht der Gegner nicht. Wer kein Leben mehr hat, verliert.",
        "Mientras aprendes, el rival no se mueve. Pierde quien se queda sin vida.",
        "Tant que vous apprenez, l'ennemi ne joue pas. Le camp sans vie perd.",
        "Mentre impari, il nemico non muove. Chi resta senza vita perde."),
    "Tiles cleared, new ones fall in.": (
        "Steine verschwinden, neue fallen nach.", "Las fichas se van y caen otras nuevas.",
        "Les jetons partent, de nouveaux tombent.", "Le tessere spariscono, ne cadono di nuove."),
    "Falling tiles can make new runs.": (
        "Fallende Steine können neue Reihen bilden.", "Las fichas que caen pueden formar líneas nuevas.",
        "Les jetons qui tombent peuvent former des lignes.", "Le tessere che cadono possono formare file."),
    "Coloured runs give mana of their colour for your spells.": (
        "Farbige Reihen geben Mana ihrer Farbe für deine Zauber.",
        "Las líneas de color dan maná de su color para tus hechizos.",
        "Les lignes de couleur donnent du mana de leur couleur pour vos sorts.",
        "Le file colorate danno mana del loro colore per i tuoi incantesimi."),
    "Skull runs hit your foe.": ("Schädelreihen treffen den Gegner.",
                                 "Las líneas de calaveras dañan al rival.",
                                 "Les lignes de crânes blessent l'ennemi.",
                                 "Le file di teschi colpiscono il nemico."),
    "Gold runs give gold.": ("Goldreihen bringen Gold.", "Las líneas de oro dan oro.",
                             "Les lignes d'or rapportent de l'or.", "Le file d'oro danno oro."),
    "Star runs give experience.": ("Sternreihen bringen Erfahrung.",
                                   "Las líneas de estrellas dan experiencia.",
                                   "Les lignes d'étoiles rapportent de l'expérience.",
                                   "Le file di stelle danno esperienza."),
    "A wild tile joins only runs of the four mana colours and multiplies their mana.": (
        "Ein Joker passt nur in Reihen der vier Manafarben und vervielfacht ihr Mana.",
        "Un comodín solo se une a líneas de los cuatro colores de maná y multiplica su maná.",
        "Un joker ne rejoint que les lignes des quatre couleurs de mana et multiplie leur mana.",
        "Un jolly si unisce solo a file dei quattro colori di mana e ne moltiplica il mana."),
    "Longer runs give more.": ("Längere Reihen bringen mehr.", "Las líneas más largas dan más.",
                               "Les lignes plus longues rapportent plus.",
                               "Le file più lunghe danno di più."),
    "Four in a row gives an extra turn.": (
        "Vier in einer Reihe geben einen Extrazug.", "Cuatro en línea dan un turno extra.",
        "Quatre alignés donnent un tour bonus.", "Quattro in fila danno un turno extra."),
    "Five in a row: a rare tile falls in.": (
        "Fünf in einer Reihe: ein seltener Stein fällt nach.", "Cinco en línea: cae una ficha rara.",
        "Cinq alignés: un jeton rare tombe.", "Cinque in fila: cade una tessera rara."),
    "Each swap must make a run: one that makes none slides back and costs 5 life.": (
        "Jeder Tausch muss eine Reihe bilden, sonst rutscht er zurück und kostet 5 Leben.",
        "Cada cambio debe formar una línea; si no, se deshace y cuesta 5 de vida.",
        "Chaque échange doit former une ligne, sinon il est annulé et coûte 5 points de vie.",
        "Ogni scambio deve formare una fila, altrimenti torna indietro e costa 5 punti vita."),
    "Won duels give experience.": ("Gewonnene Duelle bringen Erfahrung.",
                                   "Los duelos ganados dan experiencia.",
                                   "Les duels gagnés rapportent de l'expérience.",
                                   "I duelli vinti danno esperienza."),
    "Your second duel: mana and spells.": (
        "Dein zweites Duell: Mana und Zauber.", "Tu segundo duelo: maná y hechizos.",
        "Votre deuxième duel: mana et sorts.", "Il tuo secondo duello: mana e incantesimi."),
    "Each spell costs mana; new levels teach you spells.": (
        "Jeder Zauber kostet Mana; neue Stufen lehren dich Zauber.",
        "Cada hechizo cuesta maná; los niveles nuevos te enseñan hechizos.",
        "Chaque sort coûte du mana; les nouveaux niveaux vous apprennent des sorts.",
        "Ogni incantesimo costa mana; i nuovi livelli ti insegnano incantesimi."),
    "Plan your swap: the tiles that fall in can make more runs.": (
        "Plane deinen Tausch: nachfallende Steine können weitere Reihen bilden.",
        "Planea tu cambio: las fichas que caen pueden formar más líneas.",
        "Préparez votre échange: les jetons qui tombent peuvent former d'autres lignes.",
        "Pianifica lo scambio: le tessere che cadono possono formare altre file."),
    "Runs made by falling tiles count for the side that swapped.": (
        "Reihen aus nachfallenden Steinen zählen für den, der getauscht hat.",
        "Las líneas que forman las fichas al caer cuentan para quien hizo el cambio.",
        "Les lignes formées par les jetons qui tombent comptent pour le camp qui a échangé.",
        "Le file formate dalle tessere che cadono contano per chi ha scambiato."),
    "Mana fills up as you make coloured runs.": (
        "Farbige Reihen füllen dein Mana auf.", "El maná se llena al formar líneas de color.",
        "Le mana se remplit avec les lignes de couleur.", "Il mana si riempie con le file colorate."),
    "Up and Down choose a spell, Select casts it.": (
        "Hoch und Runter wählen einen Zauber, Wählen wirkt ihn.",
        "Arriba y Abajo eligen un hechizo, Elegir lo lanza.",
        "Haut et Bas choisissent un sort, Choisir le lance.",
        "Su e Giù scelgono un incantesimo, Scegli lo lancia."),
    "You have the mana for a spell in this list: choose it and cast it.": (
        "Du hast Mana für einen Zauber dieser Liste: wähle ihn und wirke ihn.",
        "Tienes maná para un hechizo de esta lista: elígelo y lánzalo.",
        "Vous avez le mana d'un sort de cette liste: choisissez-le et lancez-le.",
        "Hai il mana per un incantesimo di questa lista: sceglilo e lancialo."),
    "Spells are cast on your turn, before you swap.": (
        "Zauber wirkst du in deinem Zug, vor dem Tausch.",
        "Los hechizos se lanzan en tu turno, antes del cambio.",
        "Les sorts se lancent pendant votre tour, avant l'échange.",
        "Gli incantesimi si lanciano nel tuo turno, prima dello scambio."),
    "The left soft key, Spells, opens your spells.": (
        "Die linke Taste, Zauber, öffnet deine Zauber.", "La tecla izquierda, Hechizos, abre tus hechizos.",
        "La touche gauche, Sorts, ouvre vos sorts.",
        "Il tasto sinistro, Incantesimi, apre i tuoi incantesimi."),
    "Back closes the list without a spell.": (
        "Zurück schließt die Liste ohne Zauber.", "Atrás cierra la lista sin hechizo.",
        "Retour ferme la liste sans sort.", "Indietro chiude la lista senza incantesimo."),
    "Use all you have learned in this duel.": (
        "Nutze in diesem Duell alles, was du gelernt hast.", "Usa en este duelo todo lo aprendido.",
        "Utilisez dans ce duel tout ce que vous avez appris.",
        "Usa in questo duello tutto ciò che hai imparato."),
    "You know more than one place now.": (
        "Du kennst jetzt mehr als einen Ort.", "Ya conoces más de un lugar.",
        "Vous connaissez maintenant plus d'un lieu.", "Ora conosci più di un luogo."),
    "Walk the roads with the arrow keys.": (
        "Geh die Wege mit den Pfeiltasten entlang.", "Recorre los caminos con las flechas.",
        "Parcourez les routes avec les flèches.", "Percorri le strade con le frecce."),
    "Fire opens the game menu; its Main menu saves the game.": (
        "Die Mitteltaste öffnet das Spielmenü; sein Hauptmenü speichert das Spiel.",
        "La tecla central abre el menú del juego; su Menú principal guarda la partida.",
        "La touche centrale ouvre le menu du jeu; son Menu principal sauvegarde la partie.",
        "Il tasto centrale apre il menu di gioco; il suo Menu principale salva la partita."),
    "A new level! Each level gives stat points.": (
        "Eine neue Stufe! Jede Stufe gibt Wertepunkte.", "Nuevo nivel! Cada nivel da puntos de atributo.",
        "Nouveau niveau! Chaque niveau donne des points de caractéristique.",
        "Nuovo livello! Ogni livello dà punti caratteristica."),
    "Up and Down choose a stat, Right spends a point on it, Left takes it back.": (
        "Hoch und Runter wählen einen Wert, Rechts setzt einen Punkt, Links nimmt ihn zurück.",
        "Arriba y Abajo eligen un atributo, Derecha gasta un punto, Izquierda lo devuelve.",
        "Haut et Bas choisissent une caractéristique, Droite y met un point, Gauche le reprend.",
        "Su e Giù scelgono una caratteristica, Destra spende un punto, Sinistra lo riprende."),
    "New levels teach new spells; towns train stats for gold.": (
        "Neue Stufen lehren neue Zauber; Städte trainieren Werte für Gold.",
        "Los niveles nuevos enseñan hechizos; los pueblos entrenan atributos por oro.",
        "Les nouveaux niveaux apprennent des sorts; les villes entraînent contre de l'or.",
        "I nuovi livelli insegnano incantesimi; i paesi allenano le caratteristiche per oro."),
    "Finished quests pay experience and gold.": (
        "Erledigte Aufträge bringen Erfahrung und Gold.", "Las misiones cumplidas dan experiencia y oro.",
        "Les quêtes accomplies rapportent expérience et or.", "Le missioni compiute danno esperienza e oro."),
    "A quest opened new roads: they lead to its place.": (
        "Ein Auftrag hat neue Wege geöffnet: sie führen an seinen Ort.",
        "Una misión abrió caminos nuevos: llevan a su lugar.",
        "Une quête a ouvert de nouvelles routes: elles mènent à son lieu.",
        "Una missione ha aperto nuove strade: portano al suo luogo."),
    "While this quest is held, each creature you beat leaves its rune.": (
        "Solange du diesen Auftrag hast, hinterlässt jede besiegte Kreatur ihre Rune.",
        "Mientras tengas esta misión, cada criatura vencida deja su runa.",
        "Tant que vous avez cette quête, chaque créature battue laisse sa rune.",
        "Finché hai questa missione, ogni creatura battuta lascia la sua runa."),
    "Found runes are in the hero menu, under Runes: attune one, then put it on.": (
        "Gefundene Runen stehen im Heldenmenü unter Runen: erst einstimmen, dann anlegen.",
        "Las runas halladas están en el menú del héroe, en Runas: sintoniza una y póntela.",
        "Les runes trouvées sont dans le menu du héros, sous Runes: accordez-en une, puis portez-la.",
        "Le rune trovate sono nel menu dell'eroe, in Rune: sintonizzane una e indossala."),
    "Your quests are listed in the hero menu, under Quests.": (
        "Deine Aufträge stehen im Heldenmenü unter Aufträge.",
        "Tus misiones están en el menú del héroe, en Misiones.",
        "Vos quêtes sont dans le menu du héros, sous Quêtes.",
        "Le tue missioni sono nel menu dell'eroe, in Missioni."),
    "Clear as many of the rune's tiles as it needs to attune it.": (
        "Räume so viele Steine der Rune ab, wie sie zum Einstimmen braucht.",
        "Elimina tantas fichas de la runa como necesite para sintonizarla.",
        "Éliminez autant de jetons de la rune qu'il en faut pour l'accorder.",
        "Elimina tante tessere della runa quante ne servono per sintonizzarla."),
    "Only runs of rune tiles count; the marks under Tiles to clear show your progress.": (
        "Nur Reihen aus Runensteinen zählen; die Marken unter Steine übrig zeigen den Fortschritt.",
        "Solo cuentan las líneas de fichas de runa; las marcas bajo Fichas por quitar muestran tu avance.",
        "Seules les lignes de jetons de rune comptent; les marques sous Jetons à éliminer montrent vos progrès.",
        "Contano solo le file di tessere runa; i segni sotto Tessere da eliminare mostrano i progressi."),
    "Once the rune is attuned, select it in the Runes list to put it on.": (
        "Ist die Rune eingestimmt, wähle sie in der Runenliste, um sie anzulegen.",
        "Cuando la runa esté sintonizada, elígela en la lista de Runas para ponértela.",
        "Une fois la rune accordée, choisissez-la dans la liste des Runes pour la porter.",
        "Una volta sintonizzata la runa, sceglila nell'elenco Rune per indossarla."),
    "The runes in use act in every battle.": (
        "Die angelegten Runen wirken in jedem Kampf.", "Las runas en uso actúan en cada combate.",
        "Les runes portées agissent à chaque combat.", "Le rune in uso agiscono in ogni battaglia."),
    "You have beaten this kind of creature three times.": (
        "Du hast diese Art Kreatur dreimal besiegt.", "Has vencido tres veces a esta clase de criatura.",
        "Vous avez battu ce genre de créature trois fois.", "Hai battuto questo tipo di creatura tre volte."),
    "Learn the foe's spell: be the first to gather 30 of each mana it needs.": (
        "Lerne den Zauber des Gegners: sammle als Erster 30 von jedem Mana, das er braucht.",
        "Aprende el hechizo del rival: reúne antes que él 30 de cada maná que necesita.",
        "Apprenez le sort de l'ennemi: réunissez le premier 30 de chaque mana qu'il demande.",
        "Impara l'incantesimo del nemico: raccogli per primo 30 di ogni mana che richiede."),
    "Skull runs take that mana from the other side instead of life.": (
        "Schädelreihen nehmen der anderen Seite dieses Mana statt Leben.",
        "Las líneas de calaveras quitan ese maná al otro bando en vez de vida.",
        "Les lignes de crânes prennent ce mana à l'autre camp au lieu de la vie.",
        "Le file di teschi tolgono quel mana all'altra parte invece della vita."),
    "A swap that makes no run costs 5 of that mana.": (
        "Ein Tausch ohne Reihe kostet 5 dieses Manas.", "Un cambio sin línea cuesta 5 de ese maná.",
        "Un échange sans ligne coûte 5 de ce mana.", "Uno scambio senza fila costa 5 di quel mana."),
    "This foe is warded: some of your spells may fail against it.": (
        "Dieser Gegner ist geschützt: manche deiner Zauber können an ihm scheitern.",
        "Este rival está protegido: algunos de tus hechizos pueden fallar contra él.",
        "Cet ennemi est protégé: certains de vos sorts peuvent échouer contre lui.",
        "Questo nemico è protetto: alcuni tuoi incantesimi possono fallire contro di lui."),
    # the new game, the classes and the creatures
    "Choose your hero": ("Wähle deinen Helden", "Elige tu héroe", "Choisissez votre héros",
                         "Scegli il tuo eroe"),
    "Warrior": ("Krieger", "Guerrero", "Guerrier", "Guerriero"),
    "Druid": ("Druide", "Druida", "Druide", "Druido"),
    "Mage": ("Magier", "Mago", "Mage", "Mago"),
    "Cleric": ("Kleriker", "Clérigo", "Clerc", "Chierico"),
    "Strong in red mana and in attack.": (
        "Stark in rotem Mana und im Angriff.", "Fuerte en maná rojo y en ataque.",
        "Fort en mana rouge et en attaque.", "Forte nel mana rosso e nell'attacco."),
    "Strong in green mana and in life.": (
        "Stark in grünem Mana und an Leben.", "Fuerte en maná verde y en vida.",
        "Fort en mana vert et en vie.", "Forte nel mana verde e nella vita."),
    "Strong in blue mana and in initiative.": (
        "Stark in blauem Mana und in Initiative.", "Fuerte en maná azul y en iniciativa.",
        "Fort en mana bleu et en initiative.", "Forte nel mana blu e nell'iniziativa."),
    "Strong in yellow mana and in life.": (
        "Stark in gelbem Mana und an Leben.", "Fuerte en maná amarillo y en vida.",
        "Fort en mana jaune et en vie.", "Forte nel mana giallo e nella vita."),
    "Creature": ("Kreatur", "Criatura", "Créature", "Creatura"),
    "Elder": ("Ältester", "Anciano", "Ancien", "Anziano"),
    # the stats, levels and training
    "Green mana": ("Grünes Mana", "Maná verde", "Mana vert", "Mana verde"),
    "Red mana": ("Rotes Mana", "Maná rojo", "Mana rouge", "Mana rosso"),
    "Yellow mana": ("Gelbes Mana", "Maná amarillo", "Mana jaune", "Mana giallo"),
    "Blue mana": ("Blaues Mana", "Maná azul", "Mana bleu", "Mana blu"),
    "Attack": ("Angriff", "Ataque", "Attaque", "Attacco"),
    "Initiative": ("Initiative", "Iniciativa", "Initiative", "Iniziativa"),
    "Life": ("Leben", "Vida", "Vie", "Vita"),
    "A battle starts with more of this mana, runs of its tiles give more, and more fits.": (
        "Ein Kampf beginnt mit mehr von diesem Mana, seine Reihen geben mehr, und mehr passt hinein.",
        "El combate empieza con más de este maná, sus líneas dan más y cabe más.",
        "Le combat commence avec plus de ce mana, ses lignes en donnent plus et il en tient plus.",
        "La battaglia inizia con più di questo mana, le sue file ne danno di più e il massimo cresce."),
    "Runs of skulls hurt the foe more.": (
        "Schädelreihen treffen den Gegner härter.", "Las líneas de calaveras dañan más al rival.",
        "Les lignes de crânes blessent plus l'ennemi.", "Le file di teschi feriscono di più il nemico."),
    "The side with more starts a battle; won battles give more gold.": (
        "Wer mehr hat, beginnt den Kampf; gewonnene Kämpfe bringen mehr Gold.",
        "Quien tiene más empieza el combate; los combates ganados dan más oro.",
        "Le camp qui en a le plus commence; les combats gagnés rapportent plus d'or.",
        "Chi ne ha di più inizia la battaglia; le battaglie vinte danno più oro."),
    "More hit points in battle; won battles give more experience.": (
        "Mehr Lebenspunkte im Kampf; gewonnene Kämpfe bringen mehr Erfahrung.",
        "Más puntos de vida en combate; los combates ganados dan más experiencia.",
        "Plus de points de vie en combat; les combats gagnés rapportent plus d'expérience.",
        "Più punti vita in battaglia; le battaglie vinte danno più esperienza."),
    "Choose a stat": ("Wähle einen Wert", "Elige un atributo", "Choisissez un attribut",
                      "Scegli una caratteristica"),
    " stat points left": (" Wertepunkte übrig", " puntos libres", " points à répartir",
                          " punti da spendere"),
    " gold": (" Gold", " de oro", " or", " oro"),
    "Level up!": ("Stufenaufstieg!", "Subes de nivel!", "Niveau supérieur!", "Livello superiore!"),
    "New spells": ("Neue Zauber", "Hechizos nuevos", "Nouveaux sorts", "Nuovi incantesimi"),
    "Level": ("Stufe", "Nivel", "Niveau", "Livello"),
    "Next level at {0}": ("Aufstieg bei {0}", "Próximo nivel: {0}", "Niveau sup. à {0}",
                          "Prossimo liv.: {0}"),
    # spells and runes
    "Up to six spells in the hand": ("Bis zu 6 Zauber in der Hand", "Máx. seis hechizos en mano",
                                     "Six sorts au plus en main", "Max. sei incantesimi in mano"),
    "Up to three runes": ("Bis zu drei Runen", "Hasta tres runas", "Trois runes au plus",
                          "Fino a tre rune"),
    " in use": (" aktiv", " en uso", " en jeu", " in uso"),
    "Tiles to clear": ("Steine übrig", "Fichas por quitar", "Jetons à éliminer",
                       "Tessere da eliminare"),
    "Attune {0}": ("{0} einstimmen", "Sintonizar {0}", "Accorder {0}", "Sintonizza {0}"),
    "Strike": ("Schlag", "Golpe", "Frappe", "Colpo"),
    "Mend": ("Heilung", "Cura", "Soin", "Cura"),
    "Drain": ("Entzug", "Drenaje", "Ponction", "Drenaggio"),
    "Skulls": ("Schädel", "Calaveras", "Crânes", "Teschi"),
    "Haste": ("Eile", "Prisa", "Hâte", "Fretta"),
    "Hit {0}": ("Treffer {0}", "Golpe {0}", "Coup {0}", "Colpo {0}"),
    "Heal {0}": ("Heilt {0}", "Cura {0}", "Soin {0}", "Cura {0}"),
    "Mana {0}": ("Mana {0}", "Maná {0}", "Mana {0}", "Mana {0}"),
    "The foe loses {0} mana": ("Der Gegner verliert {0} Mana", "El rival pierde {0} de maná",
                               "L'ennemi perd {0} mana", "Il nemico perde {0} mana"),
    "{0} turn into {1}": ("{0} werden {1}", "{0} se vuelven {1}", "{0} deviennent {1}",
                          "{0} diventano {1}"),
    "Extra turn": ("Extrazug", "Turno extra", "Tour bonus", "Turno extra"),
    # a colour word goes into "{0} tile(s)": German and French add the adjective's ending
    "green": ("grün", "verde", "vert", "verde"),
    "red": ("rot", "rojo", "rouge", "rosso"),
    "yellow": ("gelb", "amarillo", "jaune", "giallo"),
    "blue": ("blau", "azul", "bleu", "blu"),
    "{0} tile": ("{0}er Stein", "ficha de color {0}", "jeton {0}", "tessera di colore {0}"),
    "{0} tiles": ("{0}e Steine", "fichas de color {0}", "jetons {0}s", "tessere di colore {0}"),
    "skull": ("Schädel", "calavera", "crâne", "teschio"),
    "skulls": ("Schädel", "calaveras", "crânes", "teschi"),
    "Rune": ("Rune", "Runa", "Rune", "Runa"),
    "A hit of more than 3 on you is 1 less.": (
        "Ein Treffer über 3 gegen dich ist um 1 schwächer.", "Un golpe de más de 3 contra ti quita 1 menos.",
        "Un coup de plus de 3 contre vous fait 1 de moins.",
        "Un colpo di più di 3 su di te toglie 1 in meno."),
    "A hit of more than 7 on you is 3 less.": (
        "Ein Treffer über 7 gegen dich ist um 3 schwächer.", "Un golpe de más de 7 contra ti quita 3 menos.",
        "Un coup de plus de 7 contre vous fait 3 de moins.",
        "Un colpo di più di 7 su di te toglie 3 in meno."),
    "Life +3.": ("Leben +3.", "Vida +3.", "Vie +3.", "Vita +3."),
    "Life +10.": ("Leben +10.", "Vida +10.", "Vie +10.", "Vita +10."),
    "Attack +3.": ("Angriff +3.", "Ataque +3.", "Attaque +3.", "Attacco +3."),
    "Attack +10.": ("Angriff +10.", "Ataque +10.", "Attaque +10.", "Attacco +10."),
    "Initiative +3.": ("Initiative +3.", "Iniciativa +3.", "Initiative +3.", "Iniziativa +3."),
    "Initiative +10.": ("Initiative +10.", "Iniciativa +10.", "Initiative +10.", "Iniziativa +10."),
    "Each mana stat +1.": ("Jeder Manawert +1.", "Cada atributo de maná +1.",
                           "Chaque caractéristique de mana +1.", "Ogni caratteristica di mana +1."),
    "Each mana stat +3.": ("Jeder Manawert +3.", "Cada atributo de maná +3.",
                           "Chaque caractéristique de mana +3.", "Ogni caratteristica di mana +3."),
    "Your hits of 3 or more are 2 stronger.": (
        "Deine Treffer ab 3 sind um 2 stärker.", "Tus golpes de 3 o más hacen 2 más.",
        "Vos coups de 3 ou plus font 2 de plus.", "I tuoi colpi da 3 in su fanno 2 in più."),
    "When the foe casts a spell, you gain 5 of each mana.": (
        "Wirkt der Gegner einen Zauber, erhältst du 5 von jedem Mana.",
        "Cuando el rival lanza un hechizo, ganas 5 de cada maná.",
        "Quand l'ennemi lance un sort, vous gagnez 5 de chaque mana.",
        "Quando il nemico lancia un incantesimo, ottieni 5 di ogni mana."),
    "A foe whose skulls hit you takes 2 damage.": (
        "Ein Gegner, dessen Schädel dich treffen, erleidet 2 Schaden.",
        "Un rival cuyas calaveras te dañan recibe 2 de daño.",
        "Un ennemi dont les crânes vous touchent subit 2 dégâts.",
        "Un nemico i cui teschi ti colpiscono subisce 2 danni."),
    "A run of four takes 3 of each mana from the foe.": (
        "Eine Viererreihe nimmt dem Gegner 3 von jedem Mana.",
        "Una línea de cuatro quita 3 de cada maná al rival.",
        "Une ligne de quatre prend 3 de chaque mana à l'ennemi.",
        "Una fila di quattro toglie 3 di ogni mana al nemico."),
    "One in ten of the foe's spells fails against you.": (
        "Jeder zehnte Zauber des Gegners scheitert an dir.",
        "Uno de cada diez hechizos del rival falla contra ti.",
        "Un sort ennemi sur dix échoue contre vous.",
        "Un incantesimo nemico su dieci fallisce contro di te."),
    "You gain 5 of each mana.": ("Du erhältst 5 von jedem Mana.", "Ganas 5 de cada maná.",
                                 "Vous gagnez 5 de chaque mana.", "Ottieni 5 di ogni mana."),
    "A run of four gives you 5 of each mana.": (
        "Eine Viererreihe gibt dir 5 von jedem Mana.", "Una línea de cuatro te da 5 de cada maná.",
        "Une ligne de quatre vous donne 5 de chaque mana.", "Una fila di quattro ti dà 5 di ogni mana."),
    "A wild tile gives you an extra turn.": (
        "Ein Joker gibt dir einen Extrazug.", "Un comodín te da un turno extra.",
        "Un joker vous donne un tour bonus.", "Un jolly ti dà un turno extra."),
    "Your hits do double damage.": ("Deine Treffer richten doppelten Schaden an.",
                                    "Tus golpes hacen el doble de daño.", "Vos coups font double dégâts.",
                                    "I tuoi colpi fanno danno doppio."),
    "Your gold tiles also hit the foe for 2.": (
        "Deine Goldsteine treffen den Gegner auch mit 2.", "Tus fichas de oro también dañan 2 al rival.",
        "Vos jetons d'or blessent aussi l'ennemi de 2.",
        "Le tue tessere d'oro colpiscono anche il nemico per 2."),
    "Your experience tiles also hit the foe for 2.": (
        "Deine Erfahrungssteine treffen den Gegner auch mit 2.",
        "Tus fichas de experiencia también dañan 2 al rival.",
        "Vos jetons d'expérience blessent aussi l'ennemi de 2.",
        "Le tue tessere esperienza colpiscono anche il nemico per 2."),
    "Your hits also give you as much of each mana.": (
        "Deine Treffer geben dir auch so viel von jedem Mana.",
        "Tus golpes también te dan lo mismo de cada maná.",
        "Vos coups vous donnent aussi autant de chaque mana.",
        "I tuoi colpi ti danno anche altrettanto di ogni mana."),
    "{0}: 1 less": ("{0}: 1 weniger", "{0}: 1 menos", "{0}: 1 de moins", "{0}: 1 in meno"),
    "{0}: the foe loses mana": ("{0}: der Gegner verliert Mana", "{0}: el rival pierde maná",
                                "{0}: l'ennemi perd du mana", "{0}: il nemico perde mana"),
    "{0}: extra turn": ("{0}: Extrazug", "{0}: turno extra", "{0}: tour bonus", "{0}: turno extra"),
    "{0}: +5 mana": ("{0}: +5 Mana", "{0}: +5 de maná", "{0}: +5 mana", "{0}: +5 mana"),
    "{0}: the foe is hit": ("{0}: Gegner getroffen", "{0}: el rival recibe daño",
                            "{0}: l'ennemi est touché", "{0}: il nemico è colpito"),
    "{0}: +{1} mana": ("{0}: +{1} Mana", "{0}: +{1} de maná", "{0}: +{1} mana", "{0}: +{1} mana"),
    "Found: {0}": ("Gefunden: {0}", "Hallada: {0}", "Trouvée: {0}", "Trovata: {0}"),
    "Experience +{0}": ("Erfahrung +{0}", "Experiencia +{0}", "Expérience +{0}", "Esperienza +{0}"),
    "Gold +{1}": ("Gold +{1}", "Oro +{1}", "Or +{1}", "Oro +{1}"),
    # quests
    "Your quests": ("Deine Aufträge", "Tus misiones", "Vos quêtes", "Le tue missioni"),
    "Quest done!": ("Auftrag erledigt!", "Misión cumplida!", "Quête accomplie!", "Missione compiuta!"),
    "+{1} gold": ("+{1} Gold", "+{1} de oro", "+{1} or", "+{1} oro"),
    "The tower": ("Der Turm", "La torre", "La tour", "La torre"),
    "The old mill": ("Die alte Mühle", "El viejo molino", "Le vieux moulin", "Il vecchio mulino"),
    "The old well": ("Der alte Brunnen", "El viejo pozo", "Le vieux puits", "Il vecchio pozzo"),
    "Beat the creature at the tower east of the town, then go back to the elder.": (
        "Besiege die Kreatur am Turm östlich der Stadt und kehre dann zum Ältesten zurück.",
        "Vence a la criatura de la torre al este del pueblo y vuelve con el anciano.",
        "Battez la créature de la tour à l'est de la ville, puis retournez voir l'ancien.",
        "Sconfiggi la creatura alla torre a est del paese, poi torna dall'anziano."),
    "Beat the creature at the old mill, then go back to the elder.": (
        "Besiege die Kreatur an der alten Mühle und kehre dann zum Ältesten zurück.",
        "Vence a la criatura del viejo molino y vuelve con el anciano.",
        "Battez la créature du vieux moulin, puis retournez voir l'ancien.",
        "Sconfiggi la creatura al vecchio mulino, poi torna dall'anziano."),
    "Beat the creature at the old well, then go back to the elder. While this quest is held, a "
    "beaten creature leaves its rune.": (
        "Besiege die Kreatur am alten Brunnen und kehre dann zum Ältesten zurück. Solange du diesen "
        "Auftrag hast, hinterlässt eine besiegte Kreatur ihre Rune.",
        "Vence a la criatura del viejo pozo y vuelve con el anciano. Mientras tengas esta misión, una "
        "criatura vencida deja su runa.",
        "Battez la créature du vieux puits, puis retournez voir l'ancien. Tant que vous avez cette "
        "quête, une créature battue laisse sa rune.",
        "Sconfiggi la creatura al vecchio pozzo, poi torna dall'anziano. Finché hai questa missione, "
        "una creatura battuta lascia la sua runa."),
    "Welcome, {0}. A creature waits at the tower east of here.": (
        "Willkommen, {0}. Am Turm östlich von hier wartet eine Kreatur.",
        "Bienvenido, {0}. Una criatura espera en la torre al este de aquí.",
        "Bienvenue, {0}. Une créature attend à la tour à l'est d'ici.",
        "Benvenuto, {0}. Una creatura attende alla torre a est di qui."),
    "I must beat the creature at the tower.": (
        "Ich muss die Kreatur am Turm besiegen.", "Debo vencer a la criatura de la torre.",
        "Je dois battre la créature de la tour.", "Devo sconfiggere la creatura della torre."),
    "The creature of the tower is beaten.": (
        "Die Kreatur des Turms ist besiegt.", "La criatura de la torre ha sido vencida.",
        "La créature de la tour est battue.", "La creatura della torre è sconfitta."),
    "Back to the elder!": ("Zurück zum Ältesten!", "De vuelta al anciano!", "Retour chez l'ancien!",
                           "Torno dall'anziano!"),
    "Well done, {0}! One more task: a creature guards the old mill.": (
        "Gut gemacht, {0}! Noch eine Aufgabe: eine Kreatur bewacht die alte Mühle.",
        "Bien hecho, {0}! Otra tarea: una criatura guarda el viejo molino.",
        "Bien joué, {0}! Encore une tâche: une créature garde le vieux moulin.",
        "Ben fatto, {0}! Un altro compito: una creatura sorveglia il vecchio mulino."),
    "Drive it away and come back to me.": (
        "Vertreibe sie und komm zu mir zurück.", "Ahuyéntala y vuelve conmigo.",
        "Chassez-la et revenez me voir.", "Scacciala e torna da me."),
    "To the old mill!": ("Zur alten Mühle!", "Al viejo molino!", "Au vieux moulin!",
                         "Al vecchio mulino!"),
    "The mill is free.": ("Die Mühle ist frei.", "El molino está libre.", "Le moulin est libre.",
                          "Il mulino è libero."),
    "You grow strong, {0}. Beaten creatures may leave a rune now.": (
        "Du wirst stark, {0}. Besiegte Kreaturen können nun eine Rune hinterlassen.",
        "Te haces fuerte, {0}. Ahora las criaturas vencidas pueden dejar una runa.",
        "Vous devenez fort, {0}. Les créatures battues peuvent maintenant laisser une rune.",
        "Diventi forte, {0}. Ora le creature battute possono lasciare una runa."),
    "A creature hides at the old well. Beat it and come back.": (
        "Am alten Brunnen versteckt sich eine Kreatur. Besiege sie und komm zurück.",
        "Una criatura se esconde en el viejo pozo. Véncela y vuelve.",
        "Une créature se cache au vieux puits. Battez-la et revenez.",
        "Una creatura si nasconde al vecchio pozzo. Sconfiggila e torna."),
    "To the old well!": ("Zum alten Brunnen!", "Al viejo pozo!", "Au vieux puits!",
                         "Al vecchio pozzo!"),
    "The well is safe.": ("Der Brunnen ist sicher.", "El pozo está a salvo.", "Le puits est sûr.",
                          "Il pozzo è al sicuro."),
}
for colour, forms in zip(MANA, [("grünes", "verde", "vert", "verde"), ("rotes", "rojo", "rouge", "rosso"),
                                ("gelbes", "amarillo", "jaune", "giallo"), ("blaues", "azul", "bleu", "blu")]):
    WORDS["One in ten of the foe's spells that need %s mana fails against you." % colour] = tuple(
        text % form for text, form in zip(
            ("Jeder zehnte Zauber des Gegners, der %s Mana braucht, scheitert an dir.",
             "Uno de cada diez hechizos del rival que usan maná %s falla contra ti.",
             "Un sort ennemi sur dix qui demande du mana %s échoue contre vous.",
             "Un incantesimo nemico su dieci che richiede mana %s fallisce contro di te."), forms))


def translated(text, lang):
    if lang == "en":
        return text
    if text in WORDS:
        return WORDS[text][LANGUAGES.index(lang) - 1]
    if "|" in text:
        return "|".join(translated(line, lang) for line in text.split("|"))
    word, _, number = text.rpartition(" ")
    if word and number.isdigit():
        return translated(word, lang) + " " + number
    if text.endswith(":"):
        return translated(text[:-1], lang) + ":"
    assert text in SAME or not re.search("[A-Za-z]", re.sub(r"\{\d\}", "", text)), \
        "no translation of %r in WORDS" % text
    return text


# ---------------------------------------------------------------------------------------------
# Splash images and the app properties
# ---------------------------------------------------------------------------------------------

def png(w, h, rgb):
    raw = bytearray()
    for y in range(h):
        raw.append(0)
        raw += rgb[y * w * 3:(y + 1) * w * 3]

    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data
                + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b""))


def splash(text, background, scale=2):
    w, h = 240, 320
    rgb = bytearray(bytes(background) * (w * h))
    width = sum(advance(ord(c)) for c in text) * scale
    x0, y0 = (w - width) // 2, (h - 8 * scale) // 2
    x = x0
    for ch in text:
        for cx, col in enumerate(glyph_columns(ord(ch))):
            for cy in range(8):
                if col >> cy & 1:
                    for dy in range(scale):
                        for dx in range(scale):
                            p = ((y0 + cy * scale + dy) * w + x + cx * scale + dx) * 3
                            rgb[p:p + 3] = b"\xff\xff\xff"
        x += advance(ord(ch)) * scale
    return png(w, h, bytes(rgb))


SPLASHES = [("AppTHQpuqu", (32, 32, 96)), ("Role-playing game", (96, 32, 32)),
            ("Tile-matching duels", (32, 96, 32)), ("Loading...", (32, 32, 32))]

JAD = """MIDlet-1: AppTHQpuqu, , AppTHQpuqu
MIDlet-Name: AppTHQpuqu
MIDlet-Vendor: AppTHQpuqu
MIDlet-Version: 1.0.0
MicroEdition-Configuration: CLDC-1.1
MicroEdition-Profile: MIDP-2.0
Multi-Language-Options: en,de,es,fr,it
GameLinkEnabled: TRUE
""" + "".join("GameUrl-%s: http://localhost/\nGameLinkName-%s: %s\n" % (l, l, "".join(
    c if c < "\x80" else "\\u%04x" % ord(c) for c in translated("More games", l))) for l in LANGUAGES)


def main():
    os.makedirs(OUT, exist_ok=True)
    imgs = images()
    files = {
        "db": db_file(),
        "fnt": font_file(),
        "outfits": outfits_file(imgs),
        "images": images_file(imgs),
        "audio": audio_file(),
        "app.jad": JAD.encode("ascii"),
        "spellclassesandlevels": spell_classes(),
        **spell_files(),
    }
    table = strings()
    for lang in LANGUAGES:
        files[lang] = language_file({sid: translated(text, lang) for sid, text in table.items()})
    for i, (line, colour) in enumerate(SPLASHES):
        files["splash%d.png" % (i + 1)] = splash(line, colour)
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
        print("%-12s %6d bytes" % (name, len(data)))


if __name__ == "__main__":
    main()
