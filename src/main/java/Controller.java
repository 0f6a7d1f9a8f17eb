/*
 * Loads sound resources into parallel slot arrays and plays them through MIDP media Players.
 * allocate sizes the arrays and must run before any add. Each add appends the next slot: it turns
 * a type code into a file extension, stores the path, type and loop value, and builds a realized,
 * prefetched Player at once. play starts one slot and records it in current, which stop later
 * halts. Setting enabled to false turns both play and stop into no-ops. A slot whose resource is
 * missing, or whose type has no MIME mapping, holds null and is skipped by play.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Controller {

    public boolean enabled = true;
    private Player[] players;//声音播放器组
    public byte current = 0;//当前播放的下标
    public byte count = 0;//播放器数量
    private String[] names;//声音文件路径组
    private byte[] types;//播放器类型组
    public byte[] loops;//循环次数组

    //预分配播放器长度
    public final void allocate(int len) {
        // The four arrays share indexes, so slot i in each describes the same sound; len caps how
        // many add calls fit.
        this.players = new Player[len];
        this.names = new String[len];
        this.types = new byte[len];
        this.loops = new byte[len];
    }

    //添加一个播放器,
    public final void add(String path, int type, int loop) {
        // Codes 6, 7 and 8 all map to .mmf, and code 10 maps to .mp3. An unlisted code leaves the
        // path unchanged.
        if (type == 0) {
            path = path + ".mid";
        } else if (type == 1) {
            path = path + ".0mid";
        } else if (type == 2) {
            path = path + ".spmid";
        } else if (type == 3) {
            path = path + ".wav";
        } else if (type == 10) {
            path = path + ".mp3";
        } else if (type == 4) {
            path = path + ".amr";
        } else if (type == 5) {
            path = path + ".ott";
        } else if (type == 6) {
            path = path + ".mmf";
        } else if (type == 7) {
            path = path + ".mmf";
        } else if (type == 8) {
            path = path + ".mmf";
        } else if (type == 9) {
            path = path + ".spf";
        }
        // The slot index is count, so a call beyond the length given to allocate throws
        // ArrayIndexOutOfBoundsException.
        this.names[this.count] = path;
        this.types[this.count] = (byte) type;
        this.loops[this.count] = (byte) loop;//循环次数
        // createPlayer reads names and types at this index, so they must be stored before this
        // call.
        this.players[this.count] = createPlayer(this.count);
        this.count = (byte) (this.count + 1);
    }

    //根据文件路径生成播放器
    private Player createPlayer(byte index) {
        InputStream is = getClass().getResourceAsStream(this.names[index]);
        byte type = this.types[index];
        Player player = null;
        if (is != null) {
            try {
                // Only codes 0 to 4 and 10 map to a MIME type. For any other code, player stays
                // null and the slot stays empty.
                if (type == 0) {
                    player = Manager.createPlayer(is, "audio/midi");
                } else if (type == 3) {
                    player = Manager.createPlayer(is, "audio/x-wav");
                } else if (type == 1) {
                    player = Manager.createPlayer(is, "audio/midi");
                } else if (type == 2) {
                    player = Manager.createPlayer(is, "audio/sp-midi");
                } else if (type == 10) {
                    player = Manager.createPlayer(is, "audio/mp3");
                } else if (type == 4) {
                    player = Manager.createPlayer(is, "audio/amr");
                }
                if (player != null) {
                    player.realize();
                    // Only a stored loop of -1 is passed on, which MMAPI treats as looping
                    // forever. Other values leave the Player's default of a single play.
                    if (this.loops[index] == -1) {
                        player.setLoopCount(this.loops[index]);
                    }
                    // Prefetching here does the resource loading now rather than on the first play
                    // call.
                    player.prefetch();
                }
            } catch (Exception e) {
                System.out.println("wrong sound:" + this.names[index]);
                e.printStackTrace();
                if (player != null) {
                    player.close();
                }
                player = null;
            }
            try {
                // The stream is closed whether the Player was built or abandoned.
                is.close();
            } catch (Exception ignored) {
            }
        }
        return player;
    }

    public final void play(int index) {
        if (!this.enabled) {
            return;
        }
        // A sound that is already playing is not restarted.
        if ((this.players == null) || (((this.players[index] != null) && (this.players[index].getState() == Player.STARTED)))) {
            return;
        }
        if ((index < 0) || (index >= this.players.length)) {
            return;
        }
        if (this.players[index] == null) {
            return;
        }
        try {
            // current is set before start, so it names this slot even if start throws. stop relies
            // on it.
            this.current = (byte) index;
            this.players[index].start();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // After a failed start, the calling thread pauses for 100 ms.
                Thread.sleep(100L);
            } catch (Exception ignored) {
            }
        }
    }

    public final void stop() {
        if (!this.enabled) {
            return;
        }
        if (this.players != null) {
            // Only the slot last passed to play is stopped; any other started Player keeps
            // running.
            if ((this.current >= 0) && (this.players[this.current] != null)) {
                try {
                    this.players[this.current].stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
