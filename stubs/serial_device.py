#!/usr/bin/env python3
"""Stand-in for the board's serial devices: the hardware is not rebuilt here.

One device a process: a pseudo-terminal whose other end is linked at PATH, so that stty and
available() behave as on the board.
  serial_device.py PATH        a loopback plug: every byte received is sent back
  serial_device.py PATH FILE   a receiving end: every byte received is appended to FILE
                               (the printer; /dev/null for a port with nothing plugged in)
It prints one line once the link stands, and removes the link when stopped (SIGTERM or Ctrl-C).
"""
import os
import pty
import signal
import sys
import tty


def main():
	path = sys.argv[1]
	out = None
	if len(sys.argv) > 2:
		out = os.open(sys.argv[2], os.O_WRONLY | os.O_APPEND | os.O_CREAT, 0o644)
	# The stand-in keeps its own end of the line open, so the other end never reads EOF.
	master, slave = pty.openpty()
	tty.setraw(slave)
	if os.path.islink(path):
		os.remove(path)
	os.symlink(os.ttyname(slave), path)
	signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
	try:
		print(path, "->", os.ttyname(slave), flush=True)
		while True:
			data = os.read(master, 4096)
			os.write(master if out is None else out, data)
	except KeyboardInterrupt:
		pass
	finally:
		os.remove(path)


if __name__ == "__main__":
	main()
