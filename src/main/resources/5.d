The last wave of this chapter. Hold the valley!
