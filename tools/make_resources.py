#!/usr/bin/env python3
"""Writes every resource file DragonBricks loads into src/main/resources.

Python 3, standard library only.  Run from anywhere:  python3 tools/make_resources.py
Formats follow the parsers in GameDataManager.java (loadSpriteSheet, loadAnimation,
loadScene, loadStrings, loadPackTables, parseLevel).  Ints in the binary files are
little-endian, text in them is cp1251; values inside animation parts are big-endian.
Art is placeholder only: every frame is a filled rectangle, one colour per sheet.

Which level holds which special brick (grid chars in DEFS below) and dropped bonus:
  level 1  plain bricks (types 1, 2); drops 5 shield, 6 multiball, 9 life, 10 long paddle
  level 2  bombs 20-23 and 24 (blows up everything); drops 1 gun, 8 slow
  level 3  teleport pairs 13 (pair 1 and 2), a group moving along a path; drops 2, 7
  level 4  multi-hit 3 and 19, score bricks 33 34 38 39; drops 3, 12
  level 5  paddle-shrink 4, paddle-grow 5; drops 4, 16
  level 6  one-way bricks 6-9; drops 11, 13
  level 7  respawning stars 10; drops 14, 15
  level 8  deflectors 16 17 (round), kick-up 26; drops 6, 9
  level 9  coin switches 35-37, level-clear 30; drop 17 coin
  level 10 flying bricks 41, type 14, frame-52 bricks, type-1 bricks with frames 85-87,
           and a row of walls 0 and 25 with one open cell: the ball bounces off both unharmed
           (25 is never destroyed, 0 only by the bonus 3 and 4 balls or a bomb's blast, and
           neither counts towards clearing the level); drops 1, 10
  level 11 a rotating group; level 12 a pulsing group and a path group
  levels 13-58 are generated from eight patterns (see gen_level): every level gets
  3-6 specials from the whole list, random drops 1..17, a path group every 3rd level,
  a rotating group every 7th, a pulsing group every 11th, a teleport pair every 4th,
  a level-clear brick every 8th, the clear-all bomb 24 only where n % 9 == 4.
  Time limits (120000 ms in the file, x1.5 by the loader: 3 minutes) on levels
  14 22 33 45 55.  Run with --table to print the full per-level list.
"""
import os
import struct
import sys
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def i32(v): return struct.pack('<i', v)
def i16(v): return struct.pack('<h', v)
def utf(s): b = s.encode('cp1251'); return i32(len(b)) + b


def save(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- PNG
def png(w, h, rects, rgb, opaque=False):
    """RGBA image; rects (x, y, w, h) filled with rgb, the rest transparent (or all rgb)."""
    px = bytes(rgb) + b'\xff'
    row = bytearray((px if opaque else b'\0\0\0\0') * w)
    img = [bytearray(row) for _ in range(h)]
    for x, y, rw, rh in rects:
        for yy in range(y, y + rh):
            img[yy][4 * x:4 * (x + rw)] = px * rw
    raw = b''.join(b'\0' + bytes(r) for r in img)

    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# ---------------------------------------------------------------- sheets (gfx.obj)
def sizes(count, default, over):
    s = {i: default for i in range(count)}
    s.update(over)
    return s


def font_sizes():
    s = sizes(181, (5, 8), {64: (5, 14)})                 # '4' sets the line height (14)
    s.update({i: (2, 8) for i in (41, 47, 48, 49, 50, 53)})  # | : ; . , !
    s.update({37: (3, 8), 38: (3, 8), 147: (3, 8), 148: (3, 8)})  # [ ] } {
    s.update({i: (10, 14) for i in (139, 140, 141)})       # countdown glyphs ~ ` &
    s.update({i: (7, 5) for i in (142, 143, 144, 180)})    # scroll arrows, lit arrows
    s.update({i: (6, 6) for i in (149, 150, 155, 156)})    # dialog corners
    s.update({152: (8, 6), 154: (8, 6), 151: (6, 8), 153: (6, 8)})  # dialog edges
    s.update({157: (4, 14), 158: (4, 14), 159: (8, 14), 165: (16, 16)})  # soft keys, map strip
    s.update({i: (5, 7) for i in range(166, 178)})        # HUD font 1: - : 0-9
    s.update({178: (4, 6), 179: (4, 6)})                   # boss health bar caps
    return s


def ingame_sizes():
    s = sizes(262, (8, 8), {108: (16, 8), 109: (176, 12), 125: (8, 8), 171: (2, 6),
                            179: (8, 16), 184: (16, 16), 185: (6, 6), 261: (16, 16)})
    s.update({i: (6, 6) for i in (117, 135, 190)})         # balls (height = diameter)
    s.update({139 + n: (16 + 4 * n, 6) for n in range(10)})  # paddle sizes 0..9
    s.update({i: (8, 4) for i in (62, 63, 64, 133, 134)})  # shield dents (frameIds)
    s.update({i: (3, 3) for i in (201, 202, 204, 205, 206, 207, 208, 209, 210, 215)})  # sparks
    s.update({220: (176, 6), 221: (200, 4), 222: (176, 4), 223: (12, 8), 230: (12, 12),
              231: (24, 24), 232: (6, 6), 233: (32, 32), 234: (12, 12), 235: (16, 8),
              241: (8, 4), 242: (24, 12)})                  # animation-only frames
    return s


# name: (colour, frame sizes).  Indices with no use still get a frame so no lookup is null.
SHEETS = {
    'txt.png': ((255, 240, 176), font_sizes()),
    'ingame.png': ((200, 200, 210), ingame_sizes()),
    'interface.png': ((120, 90, 60), sizes(120, (8, 8), {101: (176, 16), 102: (176, 3),
                                                         104: (8, 192), 113: (40, 12)})),
    'block.png': ((60, 130, 220), sizes(135, (16, 8), {20: (8, 8), 21: (8, 8), 79: (32, 32),
                                                        107: (4, 4), 108: (12, 12), 109: (8, 8), 110: (8, 8)})),
    'bonus.png': ((70, 190, 70), sizes(191, (12, 8), {190: (4, 4)})),
    'cover_menu.png': ((230, 180, 40), sizes(8, (8, 8), {0: (140, 40), 4: (120, 16), 5: (6, 8), 6: (6, 8)})),
    'point.png': ((250, 220, 60), {0: (6, 6), 1: (10, 10), 2: (12, 12), 3: (6, 6), 4: (10, 10),
                                   5: (14, 14), 6: (16, 16), 7: (18, 18), 8: (4, 4)}),
    'logo.png': ((200, 30, 30), {0: (80, 40)}),
    'u_kun_ani.png': ((230, 120, 30), sizes(58, (8, 8), {0: (48, 40), 57: (12, 12)})),
    'bull_demon_ani.png': ((120, 20, 20), {0: (56, 48), 1: (8, 8)}),
}


def pack(frames, width=256):
    """Shelf packing with a 1 px gap; returns ({index: (x, y, w, h)}, image height)."""
    pos, x, y, shelf = {}, 0, 0, 0
    for i in sorted(frames):
        w, h = frames[i]
        if x + w > width:
            x, y, shelf = 0, y + shelf + 1, 0
        pos[i] = (x, y, w, h)
        x, shelf = x + w + 1, max(shelf, h)
    return pos, y + shelf


def make_sheets():
    out = [utf('gfx.obj'), i32(len(SHEETS))]
    for name, (rgb, frames) in SHEETS.items():
        pos, height = pack(frames)
        save(name, png(256, height, pos.values(), rgb))
        out += [utf(name), i32(len(pos))]
        out += [struct.pack('<5i', i, *pos[i]) for i in sorted(pos)]
    save('gfx.obj', b''.join(out))


# ---------------------------------------------------------------- animations (.anm2, .mov2)
def part(frame, x=0, y=0, name='p', kind=1, xs=None, ys=None):
    """One track part: header, 3 lookup tables (x, y: interpolated; visibility: flag)."""
    def table(kind_, keys):
        return bytes([kind_, 0, len(keys)]) + b''.join(bytes([t, v & 255]) for t, v in keys)
    body = [table(0, xs or [(0, x)]), table(0, ys or [(0, y)]), table(1, [(0, 1)])]
    offs = [0, len(body[0]), len(body[0]) + len(body[1])]
    nb = name.encode('ascii')
    # kind, frame, 3 cursors, X=10 (offset list), S=G=16 (name), cursor bytes, offsets, name
    head = (bytes([kind]) + struct.pack('>h', frame) + bytes([3, 10, 16, 16, 0, 0, 0])
            + struct.pack('>3h', *offs) + bytes([len(nb)]) + nb)
    return bytes([len(head)]) + head + b''.join(body)


def track(name, parts, last, active=-1):
    offs, data = [], b''
    for p in parts:
        offs.append(len(data))
        data += p
    return (utf(name) + b'\1' + i16(last) + i32(len(parts)) + b''.join(i16(o) for o in offs)
            + i32(len(data)) + data + i16(active))


def anm(sheet, tracks):
    """Group file: format 30, 50 ms per frame (the same in every file: it is global)."""
    return i32(30) + b'\x32' + utf('gfx.obj') + utf(sheet) + i32(len(tracks)) + b''.join(tracks)


def scene(sheet, tracks):
    return i32(30) + utf('gfx.obj') + utf(sheet) + i32(0) + b'\0' + i32(len(tracks)) + b''.join(tracks)


def centred(frame, w, h):
    return [part(frame, -(w // 2), -(h // 2))]


def boss(w, h, hazard):
    """Tracks 1-5 (move left/right, hit, attack, summon; Stage.stateKeys) drawing frame 0 with
    the kind-2 locator parts Stage.setup reads (hitbox LOCATOR_1..LOCATOR_2); 6 = hazard."""
    loc = [part(0, 0, 0, 'LOCATOR', 2), part(0, 4, 4, 'LOCATOR_1', 2),
           part(0, w - 4, h - 4, 'LOCATOR_2', 2), part(0, w // 2, h // 2, 'LOCATOR_BOOM', 2)]
    ts = [track(str(n), [part(0)] + loc, 10 if n < 3 else 16) for n in range(1, 6)]
    return ts + [track('6', [part(hazard)], 10)]


def make_animations():
    ig = 'ingame.png'
    # boom: 1-8 block-destroy effects (the *_EFFECTS tables), 3 ball back from a teleport,
    # 9 spark, 11 boss1 hazard (looped), 12 paddle destroyed, 14 boss defeated
    boom = [track(str(n), centred(230, 12, 12), 6) for n in (1, 2, 4, 5, 6, 7, 8, 10, 13)] + [
        track('3', centred(234, 12, 12), 6), track('9', centred(232, 6, 6), 4),
        track('11', [part(242)], 10), track('12', centred(231, 24, 24), 20),
        track('14', centred(233, 32, 32), 20)]
    save('boom.anm2', anm(ig, boom))
    # boll: ball looks 1-4 (and spares 9-16 for other ball modes), 5 shot, 6 lost ball,
    # 7 paddle marker, 8 teleport flash
    boll = [track(str(n), [part(117)], 10) for n in (1, 2, 3, 4, 9, 10, 11, 12, 13, 14, 15, 16)] + [
        track('5', [part(171)], 10), track('6', [part(232)], 10),
        track('7', [part(241, -4, -4)], 10), track('8', centred(234, 12, 12), 8)]
    save('boll.anm2', anm(ig, boll))
    # exterier: 1/7 water strips (looped), 2/6 shield breaks, 3 splash, 4 lightning, 5 falling coin
    ext = [track('1', [part(220)], 20), track('7', [part(221)], 20),
           track('2', [part(222)], 10), track('6', [part(222)], 10),
           track('3', [part(223, -6, -8)], 10), track('4', [part(179, 4, 0)], 8),
           track('5', [part(125)], 10)]
    save('exterier.anm2', anm(ig, ext))
    save('blox.anm2', anm(ig, [track(str(n), [part(235)], 4) for n in range(1, 15)]))
    # block: 5 glint on frame-52 bricks, 9 teleport marker, 1/2 magic-eye arrows
    blk = [track('5', [part(107, 2, 2)], 10), track('9', centred(108, 12, 12), 10),
           track('1', [part(109)], 10), track('2', [part(110)], 10)]
    save('block.anm2', anm('block.png', blk + [track(str(n), [part(107)], 6) for n in (3, 4, 6, 7, 8)]))
    save('bonus.anm2', anm('bonus.png', [track(str(n), [part(190, 1, 1)], 8) for n in range(1, 9)]))
    save('boss.anm2', anm('u_kun_ani.png', boss(48, 40, 57)))
    save('boss1.anm2', anm('bull_demon_ani.png', boss(56, 48, 1)))
    save('cover.anm2', anm('cover_menu.png', [track('1', [part(5, -76, 0), part(6, 70, 0)], 10)]))
    # point: 00/01 locked point/boss point, 02 last point, 03/04 done, 6/7 cursor on a boss/other
    # point, 8/9 unlock flash (one-shot), 2/3/4 random sparkles rising (one-shot)
    pts = [track('0' + str(n), centred(n, *SHEETS['point.png'][1][n]), 10) for n in range(5)]
    pts += [track('6', centred(6, 16, 16), 10), track('7', centred(5, 14, 14), 10),
            track('8', centred(7, 18, 18), 12), track('9', centred(7, 18, 18), 12)]
    pts += [track(str(n), [part(8, -2, ys=[(0, -4), (20, -16)])], 20) for n in (2, 3, 4)]
    save('point.anm2', anm('point.png', pts))
    save('logo.mov2', scene('logo.png', [track('1', [part(0, -40, 84)], 40)]))
    save('cover.mov2', scene('cover_menu.png', [track('1', [part(0, -70, 24)], 20)]))


# ---------------------------------------------------------------- text (<lang>.str)
CAPTIONS = ('GUN FIRE THUNDER STORM SHIELD MULTI GLUE SLOW +1LIFE LONGER MAGIC-EYE FAST '
            'BOOST FREEZE REVERSE SHORTER COIN').split()
BONUS_HELP = [
    'Gun: your staff shoots at the bricks. Press 5 to fire.',
    'Fire pearl: the pearl burns through bricks.',
    'Thunder pearl: the pearl smashes everything it touches.',
    'Storm pearl: a strong pearl, but lightning falls on your staff!',
    'Shield: the pearl bounces off the water three times.',
    'Multi pearl: more pearls join the game.',
    'Glue: the pearl sticks to your staff. Press 5 to launch it.',
    'Slow: the pearl moves slower for a while.',
    'Extra life: you get one more life.',
    'Long staff: your staff grows longer.',
    'Magic eye: all pearls stop and return to your staff.',
    'Fast: the pearl moves faster for a while.',
    'Boost: for a while lightning cannot slow your pearl.',
    'Freeze: everything stops for a moment.',
    'Reverse: left and right are swapped. Careful!',
    'Short staff: your staff gets shorter. Avoid it!',
    'Coin: collect 15 coins for an extra life.']
# Story pages 81..223, in the order of GameData.cellGroups (speaker in brackets is the page image).
STORY = """I am Xuanzang, a humble monk. The emperor sends me west to bring back the holy scrolls.
I am Lo Shan, keeper of the mountain road. The way west is long and full of demons.
Then I need a guide. Will you walk with me?
I will. But demons have closed the road with walls of magic bricks.
How can a monk break a wall of magic?
Take this pearl and this staff. Bounce the pearl off the staff and the bricks will break.
Then let us begin. Amitabha!
The first wall is broken. The road goes on.
Watch for falling charms. Catch them with your staff.
I will keep my eyes open.
Red bricks hide fire. Break one and the bricks around it burn.
Fire clears the way quickly.
Some bricks are gates. The pearl enters one and leaves by the other.
The mountain grows steep, but my heart is light.
Bricks that move! The demons make the walls dance.
Some bricks need many blows.
Be patient. Even stone wears away under rain.
Dark bricks make your staff shorter.
And the green ones make it longer, I hope.
I hear laughter from the peak ahead.
It is the Monkey King, Sun Wukong. He was locked under this mountain for five hundred years.
Then we shall set him free.
The seal on the mountain is a wall of bricks.
Let us break it.
Ha! Who knocks on my mountain?
A monk on the way west, Monkey.
Break the seal, little monk, and I will see what you are made of!
So you broke the seal. Now face me, little monk!
The Monkey King tests everyone who frees him.
Beat me and I will serve you. Lose and go home!
I accept. Let the pearl decide.
Ha! Catch me if you can!
Strike him again and again. Watch out for his falling rocks.
Wukong has kept his word and walks with us.
Master, these walls are nothing. I could smash them with one finger.
Then use your finger less and your patience more.
We reach the river of flowing sand.
The water is wide and the bricks float on it.
Look, coins in the switches! Hit them and catch the gold.
Gold is dust, but it may buy us bread.
The village ahead is troubled by a greedy demon.
We will help them if we can.
I smell pork! A pig demon lives in that farmhouse.
Do not be rude, Wukong.
The farmer says the pig has married his daughter.
We must speak with this pig.
He hides behind a wall of bricks.
Let me knock it down.
Careful. He is stronger than he looks.
Who breaks my walls? I am Zhu Bajie, once a marshal of heaven!
Here he comes, with his rake!
Go away, or I will rake you like a field!
Master, stand back. This pig needs a lesson.
Bajie has joined us. He eats for three.
And works for half of one!
Quiet, both of you. The road is long.
The forest grows dark.
I will go first, Master.
Some bricks are bombs. One blast can clear a whole row.
Some bricks fly away when hit.
Then I will chase them!
Master, I see the river of flowing sand.
How will we cross this river?
I could jump, but you cannot.
A river monk guards the crossing.
Then let us find him.
The sand moves like water. Be careful.
I am tired, but we must go on.
The river monk is near. I can feel it.
He will not let us pass without a fight.
Master, stay here while I find him.
The river is angry tonight.
Then we will wait for morning.
The river monk rises from the water!
At last!
Be calm, Wukong. Maybe he will listen.
Sha Wujing, we come in peace.
Peace? Many travelers said that. None of them crossed.
Then we will be the first!
Show me your strength, and I will carry you across.
Now we are four. The road seems shorter.
The Flaming Mountain is ahead.
Hot! Even my fur is burning.
Only the palm leaf fan can put out these flames.
The fan belongs to the wife of the Bull Demon King.
Who dares walk on my mountain?
Go back, monk, or burn with it!
The Bull Demon King is strong and proud.
His walls are thick. Use the bombs well.
I will take the fan myself!
Wukong, no stealing.
Ha! Nobody steals from me.
The fire comes closer every day.
We must reach the demon palace.
The palace gate is a wall of iron bricks.
You will never pass my gate!
We will see about that!
Now face the Bull Demon King himself!
Hit him when he moves. Keep away from what he drops.
May the Buddha guide the pearl.
You were lucky, monk. Next time I will not be so kind.
He has fled deeper into the mountain.
Master, the fan is ours! The flames are going out.
Good. But we took it without asking.
Sometimes the road asks for hard choices.
More walls. The demons never rest.
The road turns north now.
The scrolls are still far away.
I miss the temple bells.
I am back, monk! My army guards every road.
Then we will pass every road.
Soldiers of the Bull stand on every hill.
We are tired, but our hearts are strong.
The Bull gathers his strength for one last fight.
Then we must gather ours.
There he is, on his black cloud!
Bull Demon King, let us pass in peace.
He will not listen.
This time I will crush you all!
Then fight us, and let the pearl judge.
You win again. I will trouble you no more.
The Bull Demon King is beaten.
Master, the western mountains! We are close.
I can see the golden roofs of the temple.
The last walls are the hardest.
Wait, monk! I want to make peace.
Can we trust him?
Everyone can change.
I will watch him anyway.
Come, we go on together.
The temple gate stands before us.
One more wall, Master.
I will help you break it.
We are here at last, at the Thunder Monastery.
Go, monk. Take your scrolls.
You have done it, monk. The scrolls are yours.
We came so far. We will not stop now.
Let us finish this, Master!
The scrolls! We have them!
Now we can go home.
Master, I will miss this road.
My task is done. Go in peace, travelers.
Thank you, Lo Shan. The road made us wise.""".split('\n')

TEXT = {
    0: 'Play', 1: 'Help', 2: 'About', 3: 'Exit', 4: 'Level', 5: 'Back', 7: 'Yes', 8: 'No',
    10: 'Records', 11: 'Made by', 12: 'Delete', 13: 'Quit to the main menu?',
    14: 'Level complete!', 15: 'Level failed!', 16: 'Results', 17: 'Score', 18: 'Total',
    19: 'Continue', 20: 'Get ready!', 21: 'Press any key', 22: 'Sound', 23: 'On', 24: 'Off',
    25: 'New game', 26: 'Boss bonus', 27: 'Time', 28: 'Loading...', 29: 'OK',
    30: 'Time bonus', 31: 'Options', 32: 'Reset records', 33: 'Are you sure?', 34: 'Select',
    35: 'Start a new game? Your progress will be lost.', 36: 'Pause', 37: 'Main menu',
    40: 'Map', 41: 'PLAYER', 48: 'ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_.!?',
    49: 'Move the staff with 4 and 6 or the joystick.\nPress 5 or fire to launch the pearl.\n'
        'Break all bricks to clear the level. Catch the falling charms with the staff. '
        'Do not let the pearl fall into the water.\nPress # or the right soft key to pause.',
    68: 'You have beaten the Bull Demon King!', 69: 'Play', 70: 'Skip', 71: 'Next',
    80: 'The map shows the road west. Choose a place with the joystick and press 5. '
        'Break the walls of bricks to open the way.',
    224: 'The holy scrolls reach the east at last. Thank you for playing Dragon Bricks!',
}
TEXT.update({51 + i: s for i, s in enumerate(CAPTIONS)})
TEXT.update({81 + i: s for i, s in enumerate(STORY)})
TEXT.update({225 + i: s for i, s in enumerate(BONUS_HELP)})
# characters glyphIndex maps to a text glyph (font 0); <>{}~`& map to UI frames, so not in text
GLYPHS = set('abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789:;.,+-!?*#%/@$^[]|_')


def make_strings():
    assert len(STORY) == 143 and len(CAPTIONS) == 17 and len(BONUS_HELP) == 17
    strings = [TEXT.get(i, '') for i in range(242)]
    for i, s in enumerate(strings):   # space and new line fall back to the '4' width
        strict = i == 48 or 51 <= i <= 67
        assert set(s) <= GLYPHS | (set() if strict else set(' \n')), (i, s)
    data = struct.pack('>H', len(strings)) + b''.join(s.encode('utf-8') + b'\0' for s in strings)
    for lang in ('en', 'ru'):          # en: locale language here; ru: loadLanguage's fallback
        save(lang + '.str', data)


# ---------------------------------------------------------------- map (map.geo)
BOSS_POINTS = (10, 19, 30, 40, 52)    # 1-based; the cellGroups rows that start with flag 1


def make_map():
    entries = []
    for k in range(58):
        row, col = divmod(k, 10)
        x = 16 + 16 * (col if row % 2 == 0 else 9 - col)
        y = 20 + 26 * row
        n = k + 1
        if n in BOSS_POINTS:
            entries.append(i32(2) + utf(str(n)) + i32(x) + i32(y) + i32(1))
        else:
            entries.append(i32(1) + utf(str(n)) + i32(x) + i32(y))
    save('map.geo', i32(1) + utf('1') + i32(len(entries)) + b''.join(entries))


# ---------------------------------------------------------------- levels (ljw_*.arc)
# char: (type, frame, shape, width, height, drop, param).  Field x 8..168, y 16..208.
DEFS = {'1': (1, 1), '2': (1, 2), 'x': (1, 85), 'y': (1, 86), 'z': (1, 87), 'w': (1, 52),
        'M': (2, 3), 'H': (3, 5), 'C': (19, 22), '-': (4, 8), '+': (5, 9),
        '6': (6, 10), '7': (7, 11), '8': (8, 12), '9': (9, 13), '*': (10, 42),
        'T': (13, 14, 0, 16, 8, 0, 1), 'U': (13, 14, 0, 16, 8, 0, 2),
        'V': (13, 14, 0, 16, 8, 0, 1), 'W': (13, 14, 0, 16, 8, 0, 2),   # one def a teleport: parseLevel links pairs in the defs
        'E': (14, 15), '(': (16, 20, 1, 8, 8), ')': (17, 21, 1, 8, 8),
        'B': (20, 25), 'R': (21, 26), 'K': (22, 27), 'L': (23, 28), 'A': (24, 29),
        '^': (26, 30), '!': (30, 31), '$': (33, 32), '%': (34, 33), '&': (38, 34), '#': (39, 35),
        'S': (35, 90), 'D': (36, 92), 'F': (37, 94), 'r': (41, 40, 0, 16, 8, 0, 0),
        's': (41, 40, 0, 16, 8, 0, 4), 't': (41, 40, 0, 16, 8, 0, 7), '0': (0, 36), 'Z': (25, 37)}
DEFS.update({chr(96 + b): (1, 1, 0, 16, 8, b) for b in range(1, 18)})   # 'a'..'q' drop bonus 1..17
DEFS = {k: v + (0, 16, 8, 0, 0)[len(v) - 2:] for k, v in DEFS.items()}
ORDER = sorted(DEFS)

# explicit levels: grid rows (row r at y = 24 + 8r, column c at x = 8 + 16c) and groups
# (col, row, rows, motions); motion = ('path', mode, [(dx, dy, pause, ms)..]) or
# ('rot', mode, degrees, pause, ms) or ('pulse', mode, scale_in_tenths, pause, ms)
LEVELS = {
    1: (['1212121212', '2121f12121', '1M1M1M1M1M', '12j2121i12', '2121212e21'], []),
    2: (['1111A11111', '2B22R22K22', '1111111111', '2L2a22h2B2', '1111111111'], []),
    3: (['T11111111U', '1222222221', '..........', 'W........V', '2b2222g222'],
        [(0, 7, ['MMMM'], [('path', 0, [(0, 0, 300, 1500), (64, 0, 300, 1500)])])]),
    4: (['HHHHHHHHHH', '$%&#$%&#$%', 'C1C1C1C1C1', '1c11111l11', '2222222222'], []),
    5: (['1111111111', '1-11+11-11', '2222222222', '1+1d1p1-11', '2222222222'], []),
    6: (['6666666666', '1111111111', '7777777777', '1k111111m1', '8888899999'], []),
    7: (['*1*1*1*1*1', '1111111111', '2n2222o222', '*2*2*2*2*2'], []),
    8: (['1111111111', '(1)1(1)1(1', '1111^^1111', '2f222222i2'], []),
    9: (['1111111111', '1S11D11F11', '2222222222', '1q11!111q1', '2222222222'], []),
    10: (['r.s.t.r.s.', 'EEEEEEEEEE', 'xyzxyzxyzx', 'w1w1w1w1w1', '0Z0Z.Z0Z0Z', '2a2222j222'], []),
    11: (['1212121212'],
         [(3, 4, ['.MM.', '....', 'M..M', '....', '.MM.'], [('rot', 0, 90, 0, 2000)])]),
    12: (['2222222222', '1111111111'],
         [(3, 4, ['HHHH', 'H11H', 'HHHH'], [('pulse', 0, 16, 300, 1200)]),
          (0, 9, ['MMM'], [('path', 2, [(0, 0, 200, 1000), (48, 0, 0, 1000), (96, 0, 200, 1000)])])]),
}
TIMES = {14: 120000, 22: 120000, 33: 120000, 45: 120000, 55: 120000}
PATTERNS = [
    lambda r, c: r < 6,                                             # block
    lambda r, c: r < 5 and r <= c <= 9 - r,                         # pyramid
    lambda r, c: r < 7 and (r + c) % 2 == 0,                        # checker
    lambda r, c: r < 7 and abs(2 * c - 9) + 2 * abs(r - 3) <= 9,    # diamond
    lambda r, c: r < 8 and r % 2 == 0,                              # stripes
    lambda r, c: r < 6 and c % 3 != 2,                              # columns
    lambda r, c: r < 7 and (r in (0, 6) or c in (0, 9) or (2 <= r <= 4 and 3 <= c <= 6)),  # box
    lambda r, c: r < 5 and 4 - r <= c <= 5 + r,                     # funnel
]
FILLS = ['12', '12M', '1M2H', '2MHC', 'MHC2']
SPECIALS = 'MHC-+6789*E()BRKL^$%&#SDFrstx0ZwyzA'


def gen_level(n):
    """Levels 13..58: a pattern, a fill by tier, specials, drops and groups (deterministic)."""
    seed = [n * 7919 + 17]

    def rnd(k):
        seed[0] = (seed[0] * 1103515245 + 12345) % 2147483648
        return (seed[0] >> 8) % k
    pat, fill = PATTERNS[n % 8], FILLS[min((n - 13) // 10, 4)]
    grid = [[(fill[(r + c // 5 + n) % len(fill)] if pat(r, c) else '.') for c in range(10)] for r in range(8)]
    cells = [(r, c) for r in range(8) for c in range(10) if grid[r][c] != '.']

    def put(ch):
        r, c = cells.pop(rnd(len(cells)))
        grid[r][c] = ch
    for _ in range(3 + n % 4):
        ch = SPECIALS[rnd(len(SPECIALS))]
        put('B' if ch == 'A' and n % 9 != 4 else ch)
    if n % 4 == 1:    # a teleport pair on one row, so the ball leaves the partner above or below the other
        pairs = [(a, b) for a in cells for b in cells if a[0] == b[0] and a[1] < b[1]]
        for ch, (r, c) in zip('TV', pairs[rnd(len(pairs))]):
            cells.remove((r, c))
            grid[r][c] = ch
    if n % 8 == 5:
        put('!')
    for _ in range(3 + rnd(3)):
        put(chr(97 + rnd(17)))
    rows = [''.join(r) for r in grid]
    while set(rows[-1]) == {'.'}:
        rows.pop()
    groups, below = [], 9
    if n % 3 == 0:
        groups.append((0, below, ['MMM'], [('path', n % 4, [(0, 0, 200, 1200), (96, 0, 200, 1200)])]))
    if n % 7 == 0:
        groups.append((3, below + 2, ['.11.', '....', '1..1', '....', '.11.'], [('rot', n % 2, 90, 100, 1800)]))
    elif n % 11 == 0:
        groups.append((3, below + 2, ['HHHH', 'H22H'], [('pulse', 0, 15, 300, 1000)]))
    return rows, groups


def level_records(rows, groups):
    """Returns (records, motions): records of 10 shorts; motions [(record index, [motion..])]."""
    def brick(ch, c, r, link):
        w = DEFS[ch][3]
        assert 0 <= c <= 9 and 0 <= r <= 16, (c, r)
        return [1, 8 + 16 * c + (16 - w) // 2, 24 + 8 * r, 0, link, 1000 + ORDER.index(ch), 0, 0, 0, 0]
    recs, bricks, motions, points = [], [], [], 0
    for r, row in enumerate(rows):
        bricks += [brick(ch, c, r, 0) for c, ch in enumerate(row) if ch != '.']
    for g, (c0, r0, grows, mlist) in enumerate(groups):
        mine = [brick(ch, c0 + c, r0 + r, g + 1) for r, row in enumerate(grows)
                for c, ch in enumerate(row) if ch != '.']
        xs = [b[1] for b in mine] + [b[1] + 16 for b in mine]
        ys = [b[2] for b in mine] + [b[2] + 8 for b in mine]
        cx, cy = (min(xs) + max(xs)) // 2, (min(ys) + max(ys)) // 2
        recs.append([2, cx, cy, 1, g + 1, 0, 0, 0, 0, 0])    # 1 ^ 1 = 0: the group moves
        bricks += mine
        out = []
        for m in mlist:
            if m[0] == 'path':
                pts = [(cx + dx, cy + dy, 1, p, ms, 0) for dx, dy, p, ms in m[2]]
            else:
                pts = [(0, 0, 2 if m[0] == 'rot' else 3, m[3], m[4], m[2])]
            out.append((m[1], pts))
            points += len(pts)
        motions.append((g, out))
    recs += bricks + [[3] + [0] * 9 for _ in range(points)]    # type 3 reserves frameInfo rows
    assert len(bricks) <= 200 and len(groups) <= 50
    return recs, motions


def make_levels():
    defs = b''.join(i32(1000 + i) + struct.pack('<8h', DEFS[k][1], DEFS[k][2], DEFS[k][3], DEFS[k][4],
                                                 DEFS[k][0], 0, DEFS[k][5], DEFS[k][6])
                    for i, k in enumerate(ORDER))
    for first, last in ((1, 10), (11, 20), (21, 30), (31, 40), (41, 50), (51, 58)):
        names = range(first, last + 1)
        body, motion_part = [], []
        for n in names:
            recs, motions = level_records(*(LEVELS.get(n) or gen_level(n)))
            body.append(utf(str(n)) + i32(10 * len(recs)) + b''.join(struct.pack('<10h', *r) for r in recs))
            if motions:
                m = utf(str(n)) + i32(len(motions))
                for rec, ms in motions:
                    m += i32(rec) + i32(len(ms))
                    for mode, pts in ms:
                        m += i32(0) + i32(mode) + i32(len(pts))
                        m += b''.join(i32(0) + i32(x) + i32(y) + i32(k) + i32(p) + i32(d) + i32(v)
                                      for x, y, k, p, d, v in pts)
                motion_part.append(m)
        times = [utf(str(n)) + i32(TIMES[n]) for n in names if n in TIMES]
        data = (b'\0' + utf('ljw') + utf('DragonBricks') + i32(len(names)) + b''.join(body)
                + utf('blocks') + i32(len(ORDER)) + defs + i32(0) + i32(0)
                + i32(len(times)) + b''.join(times) + i32(len(motion_part)) + b''.join(motion_part))
        save('ljw_%02d_%02d.arc' % (first, last), data)


def level_table():
    for n in range(1, 59):
        rows, groups = LEVELS.get(n) or gen_level(n)
        chars = ''.join(rows) + ''.join(''.join(g[2]) for g in groups)
        kinds = sorted({DEFS[ch][0] for ch in chars if ch != '.'})
        drops = sorted({DEFS[ch][5] for ch in chars if ch != '.' and DEFS[ch][5]})
        moves = [m[0] for g in groups for m in g[3]]
        print('level %2d types %s drops %s groups %s%s' % (n, kinds, drops, moves,
                                                          ' time' if n in TIMES else ''))


# ---------------------------------------------------------------- images and sounds
def make_images():
    full = [('cover.png', (20, 30, 80)), ('map.png', (40, 90, 40)), ('bg1.png', (20, 40, 70)),
            ('bg3.png', (50, 30, 60)), ('bg4.png', (30, 60, 50)), ('bg5.png', (70, 40, 20))]
    for name, rgb in full:
        save(name, png(176, 208, [], rgb, True))
    pages = [('Siuan_tszan.png', (240, 200, 120)), ('Loshan.png', (150, 170, 190)),
             ('sun_u_kun.png', (220, 140, 40)), ('pig.png', (240, 160, 170)),
             ('monc.png', (90, 130, 160)), ('bull_demon.png', (150, 40, 40))]
    for name, rgb in pages:   # GameData.levelImageFiles (story page pictures)
        save(name, png(80, 96, [], rgb, True))


def midi(notes, step=96):   # step < 128: one-byte delta
    ev = b'\x00\xff\x51\x03\x07\xa1\x20\x00\xc0\x49'     # tempo 500000 us, flute
    for k in notes:
        ev += bytes([0, 0x90, k, 96, step, 0x80, k, 0])
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def make_sounds():   # GameData.menuPaths + ".mid"
    for name, notes in (('menu', [60, 64, 67, 72, 67, 64, 62, 65, 69, 67]), ('towater', [55, 50]),
                        ('start', [60, 64, 67]), ('win', [60, 64, 67, 72, 76]),
                        ('lose', [67, 63, 60, 55]), ('mapselect', [72])):
        save(name + '.mid', midi(notes))


if __name__ == '__main__':
    if '--table' in sys.argv:
        level_table()
        sys.exit(0)
    os.makedirs(OUT, exist_ok=True)
    make_sheets()
    make_animations()
    make_strings()
    make_map()
    make_levels()
    make_images()
    make_sounds()
    print('resources written to', os.path.normpath(OUT))
