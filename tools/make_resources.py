#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: r0 and its numbered files, the locale
files l0 (English) and l1 (German) and the menu script m. The comments below describe the
formats. The art is blank one-colour placeholders and the sounds are MIDI files with an empty
track. Run it from the project root: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(width, height, rgba):
    """A PNG of one colour (r, g, b, alpha)."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    row = b'\0' + bytes(rgba) * width
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height))
            + chunk(b'IEND', b''))


# A format 0 MIDI file, one track holding only its end.
MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'


def tile_map(columns, rows, cell):
    """Tile map: 2 skipped bytes, columns, rows, an empty zero-terminated header, the cells."""
    return bytes([0, 0, columns, rows, 0]) + bytes(cell(c, r) for r in range(rows) for c in range(columns))


def board_cell(column, row):
    if row < 3:
        return 1                          # header
    if row < 11:
        return 26 + (column + row) % 3    # play field: cover variants 0..2
    return 2                              # score bar


TRANSPARENT = (0, 0, 0, 0)

# Items kept in their own files, by id.
FILES = {
    1: png(32, 32, (128, 128, 128, 255)),      # sound prompt
    4: png(176, 220, (16, 32, 64, 255)),       # background behind menus and board
    5: png(16, 16, TRANSPARENT),               # icon of the in-game back command
    6: png(120, 60, (48, 96, 192, 255)),       # splash 1
    7: png(120, 60, (192, 96, 48, 255)),       # splash 2
    8: tile_map(10, 13, board_cell),           # board
    9: png(8, 208, (96, 64, 32, 255)),         # left border
    10: png(8, 208, (96, 64, 32, 255)),        # right border
    11: png(1, 1, TRANSPARENT),
    12: png(128, 128, (48, 80, 48, 255)),      # board tiles, 8 x 8 of 16 x 16
    18: tile_map(16, 15, lambda c, r: 1),      # panel box
    20: png(10, 10, (136, 136, 136, 255)),     # panel box tiles
    21: png(864, 18, (192, 64, 64, 160)),      # candies, 18 x 18 frames
    22: png(432, 18, (160, 64, 192, 160)),     # special candies
    23: png(64, 16, (255, 224, 0, 255)),       # cursor, 4 frames
    24: png(100, 30, TRANSPARENT),             # panel header
}

# Items packed into r0, by id.
PACKED = {25: png(100, 30, (255, 208, 64, 255)),   # end panel image by rating
          26: png(100, 30, (192, 192, 192, 255)),
          27: png(100, 30, (160, 96, 48, 255))}
for sound in range(29, 45):
    PACKED[sound] = MIDI


def r0():
    offsets = [-1] * 46
    for n, data in FILES.items():
        offsets[n] = -len(data)
    body = b''
    position = 46 * 4
    for n in sorted(PACKED):
        offsets[n] = position + len(body)
        body += PACKED[n]
    offsets[45] = position + len(body)
    return struct.pack('>46i', *offsets) + body


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


# Strings by id, English then German: the ids that the Java code names, and the menu script's.
STRINGS = {
    2: ('High scores', 'Bestenliste'),
    3: ('Score', 'Punkte'),
    5: ('Select', 'Wählen'),
    6: ('OK', 'OK'),
    7: ('Menu', 'Menü'),
    8: ('Back', 'Zurück'),
    11: ('Yes', 'Ja'),
    12: ('No', 'Nein'),
    13: ('Play with sound?', 'Mit Ton spielen?'),
    14: ('Continue', 'Weiter'),
    15: ('New game', 'Neues Spiel'),
    16: ('Options', 'Optionen'),
    17: ('High scores', 'Bestenliste'),
    18: ('Help', 'Hilfe'),
    19: ('About', 'Info'),
    20: ('Exit', 'Beenden'),
    21: ('Sound', 'Ton'),
    22: ('On', 'An'),
    23: ('Off', 'Aus'),
    24: ('Difficulty', 'Stufe'),
    25: ('Tips', 'Tipps'),
    26: ('Language', 'Sprache'),
    27: ('Main menu', 'Hauptmenü'),
    28: ('Swap two neighbouring candies to make a line of three or more of one kind.\\n'
         'The covers under a line turn gold. Gild every cover to finish the level and '
         'play the bonus round.\\n'
         'Four in a line make a bomb, five a colour bomb, and two lines at once a line '
         'sweeper.\\n'
         'Keys: 2 4 6 8 and 1 3 7 9 move, 5 selects.',
         'Tausche zwei benachbarte Bonbons, so dass drei oder mehr gleiche in einer Reihe '
         'liegen.\\n'
         'Die Felder unter einer Reihe werden golden. Sind alle golden, ist die Runde '
         'geschafft und die Bonusrunde beginnt.\\n'
         'Vier in einer Reihe geben eine Bombe, fünf eine Farbbombe, zwei Reihen auf '
         'einmal einen Feger.\\n'
         'Tasten: 2 4 6 8 und 1 3 7 9 bewegen, 5 wählt.'),
    29: ('A match-three puzzle.\\nVersion 1.0', 'Ein Drei-Gewinnt-Spiel.\\nVersion 1.0'),
    30: ('The trial is over. Get the full game to play on.',
         'Die Probezeit ist vorbei. Hol dir das ganze Spiel, um weiterzuspielen.'),
    31: ('Get the game', 'Spiel holen'),
    33: ('Paused', 'Pause'),
    34: ('Trial over', 'Probezeit vorbei'),
    40: ('Skip', 'Weiter'),
    42: ('Loading', 'Laden'),
    43: ('Line up three candies of one kind to gild the covers beneath them.',
          'Bilde Reihen aus drei gleichen Bonbons, um die Felder darunter zu vergolden.'),
    65: ('Level complete! Now the bonus round: clear as many candies as you can.',
         'Runde geschafft! Jetzt die Bonusrunde: räume so viele Bonbons ab wie möglich.'),
    66: ('A bomb! Match it to blow up the candies around it.',
         'Eine Bombe! Reihe sie ein, um die Bonbons um sie herum zu sprengen.'),
    67: ('A colour bomb! Match it to clear every candy of one kind.',
         'Eine Farbbombe! Reihe sie ein, um alle Bonbons einer Sorte abzuräumen.'),
    68: ('A line sweeper! It sweeps its row.',
         'Ein Feger! Er fegt seine Reihe leer.'),
    69: ('That swap made no line, so it was undone.',
         'Dieser Tausch ergab keine Reihe und wurde zurückgenommen.'),
    70: ('Level score', 'Rundenpunkte'),
    71: ('Clearing bonus', 'Räumbonus'),
    72: ('Bonus round', 'Bonusrunde'),
    73: ('Easy', 'Leicht'),
    74: ('Normal', 'Normal'),
    75: ('Hard', 'Schwer'),
    76: ('Total', 'Gesamt'),
    78: ('Game over. Excellent, nearly the whole board is clear!',
         'Spielende. Hervorragend, fast das ganze Feld ist leer!'),
    79: ('Game over. Well played!', 'Spielende. Gut gespielt!'),
    80: ('Game over. Try again!', 'Spielende. Versuch es noch einmal!'),
    81: ('Game over. Excellent on normal!', 'Spielende. Hervorragend auf Normal!'),
    82: ('Game over. Well played on normal!', 'Spielende. Gut gespielt auf Normal!'),
    83: ('Game over. Try normal again!', 'Spielende. Versuch Normal noch einmal!'),
    84: ('Game over. Excellent on hard!', 'Spielende. Hervorragend auf Schwer!'),
    85: ('Game over. Well played on hard!', 'Spielende. Gut gespielt auf Schwer!'),
    86: ('Game over. Try hard again!', 'Spielende. Versuch Schwer noch einmal!'),
    87: ('No more moves!', 'Keine Züge mehr!'),
    92: ('Score', 'Punkte'),
    117: ('You are number %U!', 'Du bist auf Platz %U!'),
    118: ('Only the best %U are listed.', 'Nur die besten %U stehen hier.'),
    121: ('Next', 'Weiter'),
    122: ('High scores', 'Bestenliste'),
    124: ('Your name', 'Dein Name'),
    128: ('Clear', 'Löschen'),
}

LOCALES = [('en-GB', 'English'), ('de-DE', 'Deutsch')]


def locale(index):
    code, name = LOCALES[index]
    head = utf(code) + utf(name)
    strings = [utf(STRINGS.get(i, ('', ''))[index]) for i in range(130)]
    offsets, position = [], len(head) + 130 * 4
    for data in strings:
        offsets.append(position)
        position += len(data)
    return head + struct.pack('>130i', *offsets) + b''.join(strings)


# The menu script m. Command types: 2 BACK, 4 OK, 7 EXIT. Actions: 1 go to the target page,
# 2 exit, 4 step the sub-option, 32 set the (index, value) pairs.
OK, BACK, EXIT = 4, 2, 7
MAIN, GAME, AFTER_GAME, HIGH_SCORES, OPTIONS, BACK_TO_MENU, HELP, ABOUT = 5, 7, 8, 9, 10, 11, 12, 13
LANGUAGES, PAUSE, TRIAL_OVER, DOWNLOAD = 21, 24, 28, 31
PAGES = 31

# Dialogs' colours and metrics: background, text, highlight bar, highlighted text, title, frame,
# screen colour for drawMode 1, margin, space between rows.
DIALOG_VALUES = [0x202040, 0xFFFFFF, 0xC0A000, 0x000000, 0xFFD040, 0xFFFFFF, 0x000000, 4, 2]

KEYS = [' 0', '.,?!1', 'ABC2', 'DEF3', 'GHI4', 'JKL5', 'MNO6', 'PQRS7', 'TUV8', 'WXYZ9']


def head(mode, next_page, cancel_page):
    return bytes([mode, next_page, cancel_page])


def screen(draw_mode, title, commands, image=-1):
    data = bytes([draw_mode]) + struct.pack('>hib', title, image, 0) + bytes([len(commands)])
    for label, kind in commands:
        data += struct.pack('>hB', label, kind)
    return data


def item(label, target=0, action=0, pairs=(), options=None, hide_on=None):
    """A menu item; options is (int-value index, label ids); hide_on a counter index."""
    data = bytes([hide_on or 0, 1 if hide_on else 0]) + struct.pack('>hiBB', label, -1, target, action)
    if options:
        data += bytes([len(options[1]), options[0]]) + b''.join(struct.pack('>h', o) for o in options[1])
    else:
        data += bytes([0])
    return data + bytes([len(pairs)] + list(pairs))


def menu(next_page, cancel_page, title, commands, items):
    sub_labels = sum(len(i[1]['options'][1]) for i in items if 'options' in i[1])
    pair_bytes = sum(len(i[0][3]) for i in items if len(i[0]) > 3)
    return (head(0, next_page, cancel_page) + screen(0, title, commands)
            + bytes([len(items), sub_labels, pair_bytes]) + b''.join(item(*a, **k) for a, k in items))


def text_page(next_page, cancel_page, title, commands, text, action=0):
    return head(1, next_page, cancel_page) + screen(0, title, commands) + struct.pack('>hBB', text, action, 0)


def m():
    select, back = (5, OK), (8, BACK)
    pages = {
        MAIN: menu(MAIN, MAIN, 27, [select, (20, EXIT)], [
            ((14, GAME, 33, (9, 1)), {'hide_on': 7}),
            ((15, GAME, 33, (9, 0, 7, 1)), {}),
            ((16, OPTIONS, 1), {}),
            ((17, HIGH_SCORES, 33, (10, 1)), {}),
            ((18, HELP, 1), {}),
            ((19, ABOUT, 1), {}),
            ((20, 0, 2), {}),
        ]),
        GAME: head(4, AFTER_GAME, MAIN),
        AFTER_GAME: bytes([7, 0, 7, HIGH_SCORES, TRIAL_OVER]),    # on value 7: game ended / time ran out
        HIGH_SCORES: head(5, MAIN, MAIN),
        OPTIONS: menu(OPTIONS, BACK_TO_MENU, 16, [select, back], [
            ((21, 0, 4), {'options': (3, (22, 23))}),
            ((24, 0, 4), {'options': (11, (73, 74, 75))}),
            ((25, 0, 4), {'options': (12, (22, 23))}),
            ((26, LANGUAGES, 1), {'hide_on': 2}),
            ((8, BACK_TO_MENU, 1), {}),
        ]),
        BACK_TO_MENU: bytes([7, 0, 8, MAIN, PAUSE]),             # on value 8: paused
        HELP: text_page(BACK_TO_MENU, BACK_TO_MENU, 18, [back], 28),
        ABOUT: head(2, MAIN, MAIN) + struct.pack('>Bh', 0, 29),
        LANGUAGES: head(0, OPTIONS, OPTIONS) + screen(0, 26, [select, back]),
        PAUSE: menu(PAUSE, PAUSE, 33, [select], [
            ((14, GAME, 33, (9, 1)), {}),
            ((16, OPTIONS, 1), {}),
            ((18, HELP, 1), {}),
            ((27, MAIN, 1), {}),
        ]),
        TRIAL_OVER: text_page(DOWNLOAD, MAIN, 34, [(31, OK), (27, BACK)], 30, action=1),
        DOWNLOAD: head(4, MAIN, MAIN),
    }
    keys = b''.join(bytes([len(k)]) + k.encode('ascii') for k in KEYS)
    start = 1 + 2 * PAGES + 9 * 4 + 2 + len(keys)
    body, where = b'', {}
    for page in sorted(pages):
        where[page] = start + len(body)
        body += pages[page]
    table = b''
    for k in range(1, PAGES + 1):
        # Entry k is the distance from the byte after it to page k; unused pages open the main menu.
        table += struct.pack('>h', where.get(k, where[MAIN]) - (1 + 2 * k))
    return (bytes([PAGES]) + table + struct.pack('>9i', *DIALOG_VALUES) + struct.pack('>h', 0)
            + keys + body)


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {'r0': r0(), 'l0': locale(0), 'l1': locale(1), 'm': m()}
    files.update({str(n): data for n, data in FILES.items()})
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
