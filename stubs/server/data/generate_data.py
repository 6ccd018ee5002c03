#!/usr/bin/env python3
# Generates the stub server's shipped data (preset zips, covers, images, config files); run once, commit the output.
import json
import os
import struct
import subprocess
import tempfile
import zipfile
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
FIXED_DATE = (2020, 1, 1, 0, 0, 0)

# id, name, file prefix, sox wave shape, base frequency, price, paidPresetId, orderBy, description, tags, colour (r, g, b)
PRESETS = [
    ("1", "Starter Tones", "pad", "sine", 220.0, "", "", 0, "Plain tones, one pitch per pad", "tones starter", (200, 60, 60)),
    ("2", "Square Lab", "sq", "square", 110.0, "", "", 1, "Square wave tones", "square lab", (60, 160, 200)),
    ("3", "Triangle Keys", "tri", "triangle", 330.0, "", "", 2, "Triangle wave tones", "triangle keys", (80, 180, 90)),
    ("4", "Saw Pro", "saw", "sawtooth", 165.0, "150", "saw_pro_pack", 3, "Sawtooth tones, paid pack", "saw pro", (220, 150, 40)),
]
# same colour layout as the app's default preset (src/main/assets/default_presets_config.json)
PAD_COLORS = ["red"] * 4 + ["orange"] * 4 + ["green"] * 4 + ["blue"] * 4 + ["purple"] * 4 + ["red"] * 4


def wav_tone(path, shape, freq):
    # 0.05 s tone with a short fade, then 0.05 s of silence: 0.1 s, 16-bit PCM stereo 44100 Hz
    subprocess.check_call(["sox", "-R", "-D", "-n", "-r", "44100", "-b", "16", "-c", "2", "-e", "signed-integer", path,
                           "synth", "0.05", shape, "%.2f" % freq, "fade", "q", "0.003", "0.05", "0.02",
                           "vol", "0.5", "pad", "0", "0.05"])


def png(path, width, height, rgb, stripe):
    r, g, b = rgb
    rows = []
    for y in range(height):
        row = bytearray([0])
        shade = 0.6 + 0.4 * y / max(1, height - 1)
        for x in range(width):
            if stripe and (x + y) // 8 % 4 == 0:
                row += bytes((255, 255, 255))
            else:
                row += bytes((int(r * shade), int(g * shade), int(b * shade)))
        rows.append(bytes(row))
    raw = b"".join(rows)

    def chunk(kind, data):
        c = kind + data
        return struct.pack(">I", len(data)) + c + struct.pack(">I", zlib.crc32(c) & 0xffffffff)

    data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)) \
        + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b"")
    with open(path, "wb") as f:
        f.write(data)


def write_json(path, value):
    with open(path, "w") as f:
        json.dump(value, f, indent=1, ensure_ascii=False)
        f.write("\n")


def main():
    for sub in ("config", "presets", "covers", "images", "sounds"):
        os.makedirs(os.path.join(HERE, sub), exist_ok=True)

    presets_config = []
    with tempfile.TemporaryDirectory() as tmp:
        for (pid, name, prefix, shape, base, price, paid_id, order, descr, tags, rgb) in PRESETS:
            pads = []
            zpath = os.path.join(HERE, "presets", pid + ".zip")
            with zipfile.ZipFile(zpath, "w", zipfile.ZIP_DEFLATED) as z:
                for i in range(24):
                    filename = "%s%02d" % (prefix, i + 1)
                    wav = os.path.join(tmp, filename + ".wav")
                    wav_tone(wav, shape, base * 2 ** (i / 12.0))
                    info = zipfile.ZipInfo(filename + ".wav", FIXED_DATE)
                    info.compress_type = zipfile.ZIP_DEFLATED
                    with open(wav, "rb") as f:
                        z.writestr(info, f.read())
                    pads.append({"id": i + 1, "filename": filename, "color": PAD_COLORS[i], "loop": 0,
                                 "group": 0, "playFully": 0, "pitchValue": 0})
                # what a downloaded preset folder holds besides the samples (version, then the marker last)
                z.writestr(zipfile.ZipInfo("version", FIXED_DATE), "1")
                z.writestr(zipfile.ZipInfo("preset_downloaded", FIXED_DATE), "")
            png(os.path.join(HERE, "covers", pid + ".png"), 96, 96, rgb, True)
            presets_config.append({
                "id": pid, "name": name, "orderBy": order, "popular": 0, "price": price, "paidPresetId": paid_id,
                "isSponsored": "0", "version": "1", "description": {"en": descr}, "createdBy": "SelleBex",
                "tags": tags, "audioPreview": "{base}/files/sounds/track.wav" if pid == "3" else "", "videoPreview": "",
                "coverImage": "{base}/files/covers/%s.png" % pid, "color": "",
                "path": "{base}/files/presets/%s.zip" % pid, "tempo": 120, "sidechainLevel": "10",
                "sidechainAttack": "100", "sidechainRelease": "200", "padsInfo": pads})
        wav_tone(os.path.join(HERE, "sounds", "track.wav"), "sine", 440.0)

    png(os.path.join(HERE, "images", "banner1.png"), 160, 60, (90, 70, 200), True)
    png(os.path.join(HERE, "images", "banner2.png"), 160, 60, (200, 70, 140), True)
    png(os.path.join(HERE, "images", "artist_cover.png"), 160, 90, (40, 40, 60), True)
    png(os.path.join(HERE, "images", "artist_profile.png"), 64, 64, (150, 150, 170), False)
    png(os.path.join(HERE, "images", "thumb.png"), 120, 90, (180, 30, 30), True)
    png(os.path.join(HERE, "images", "waveform.png"), 200, 40, (255, 120, 0), False)

    write_json(os.path.join(HERE, "config", "presets_config.json"), presets_config)
    write_json(os.path.join(HERE, "config", "lessons_config.json"), [])
    write_json(os.path.join(HERE, "config", "banners_config.json"), [
        {"id": 1, "name": "Square Lab", "imageLarge": "{base}/files/images/banner1.png",
         "imageSmall": "{base}/files/images/banner1.png", "link": "{base}/files/covers/2.png", "orderBy": 2, "postId": 1},
        {"id": 2, "name": "Saw Pro", "imageLarge": "{base}/files/images/banner2.png",
         "imageSmall": "{base}/files/images/banner2.png", "link": "{base}/files/covers/4.png", "orderBy": 1}])
    write_json(os.path.join(HERE, "config", "artists_config.json"), [
        {"id": 1, "name": "SelleBex", "descr": {"en": "Makes plain tones.", "ru": "Makes plain tones."},
         "styles": "Tones", "country": "Nowhere", "toursLink": "", "social": [],
         "coverImage": "{base}/files/images/artist_cover.png", "profileImage": "{base}/files/images/artist_profile.png",
         "youtubePlaylist": "PLstubArtist", "soundcloudPlaylist": "{base}/soundcloud/playlists/1001",
         "tours": [{"id": 1, "dates": "1-2 June", "place": "Loopback Hall", "ticketsLink": "", "orderBy": 1}]}])
    write_json(os.path.join(HERE, "config", "launch_popup_config.json"), {
        "launchMessage": {"title": {"en": "Hello"}, "message": {"en": "This is the stub server's launch message."},
                          "buttons": [{"title": {"en": "OK"}, "style": "cancel"}]}})
    write_json(os.path.join(HERE, "youtube.json"), {
        "playlists": {"PLstubPlaylist": ["stubVideo01", "stubVideo02"], "PLstubArtist": ["stubVideo03"]},
        "videos": {
            "stubVideo01": {"title": "Starter Tones walkthrough", "description": "All 24 pads.\n\nMore text.",
                            "viewCount": 1200, "duration": "PT1M5S", "publishedAt": "2020-01-01T00:00:00Z"},
            "stubVideo02": {"title": "Square Lab jam", "description": "A short jam.",
                            "viewCount": 300, "duration": "PT2M30S", "publishedAt": "2020-02-01T00:00:00Z"},
            "stubVideo03": {"title": "SelleBex live", "description": "Live set.",
                            "viewCount": 45, "duration": "PT45S", "publishedAt": "2020-03-01T00:00:00Z"}}})
    write_json(os.path.join(HERE, "soundcloud.json"), {
        "playlists": {"1001": {"title": "SelleBex tones", "tracks": ["2001", "2002"]}},
        "tracks": {"2001": {"title": "Tone one", "duration": 200, "playback_count": 10},
                   "2002": {"title": "Tone two", "duration": 200, "playback_count": 4}}})


if __name__ == "__main__":
    main()
