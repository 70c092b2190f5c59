package com.jniwrapper;

/**
 * Handle to the memory allocated or address obtained from the native C code.
 * Enables automatic cleanup of such memory after this handle is no more referenced.
 * External memory references are not released by this handle
 */
public class NativeMemory implements NativeResource {

  /**
   * Address 0 means no area is held; when external is true the area is never freed here.
   */
  private long address;
  private int size;
  private boolean external;


  public NativeMemory() {
    setArea(0, 0);
  }

  public void freeMemory() {
    if (!external) {
      if (address != 0L) {
        MemoryManager.free(address);
      }
    }
    // Address and size are cleared for external areas too.
    setArea(0, 0);
  }

  public void allocateMemory(int size) {
    // A second allocation throws; freeMemory must be called first.
    if (address == 0L) {
      setArea(MemoryManager.alloc(size), size);
      external = false;
    }
    else {
      throw new IllegalStateException("Memory is already allocated");
    }
  }

  public void setReferencedArea(long address, int size) {
    // Passing the address already held does nothing, so size and the external flag stay as they
    // were.
    if (this.address != address) {
      freeMemory();
      setArea(address, size);
      external = true;
    }
  }

  private void setArea(long address, int size) {
    this.address = address;
    this.size = size;
  }

  public void setReallocatedArea(long address, int size) {
    setArea(address, size);
    external = false;
  }

  public long getAddress() {
    return address;
  }

  public int getSize() {
    return size;
  }

  public void release() {
    freeMemory();
  }

  /**
   * Allocates new native memory buffer of the specified size and copies old contents to it.
   *
   * @param length new size of the buffer
   */
  public final void resize(int length) {
    if (address == 0L) {
      throw new IllegalStateException("Memory is not allocated yet");
    }
    if (external) {
      throw new IllegalStateException("External memory cannot be reallocated");
    }
    // realloc may return a new address, and the size becomes length.
    setArea(MemoryManager.realloc(address, length), length);
  }
}
