#!/usr/bin/python3
"""A plain stand-in for the trained M5 model, which can't be had here: writes the whole model folder of
../shared/DESIGN.md into the folder named on the command line. Small random graphs with the names, types and
shapes that M5Engine feeds and reads, computing their outputs from their inputs."""
import json
import os
import sys

import numpy as np
from onnx import TensorProto, helper, numpy_helper, save

root = sys.argv[1]
os.makedirs(root, exist_ok=True)
rng = np.random.default_rng(5)
F, I, B = TensorProto.FLOAT, TensorProto.INT64, TensorProto.BOOL
STATES = [[1, 64, 3], [1, 32, 5]]


def node(op, ins, outs, **attrs):
    return helper.make_node(op, ins.split(), outs.split(), **attrs)


def model(name, inputs, outputs, nodes, weights):
    graph = helper.make_graph(nodes, name, [helper.make_tensor_value_info(*i) for i in inputs],
                              [helper.make_tensor_value_info(*o) for o in outputs],
                              [numpy_helper.from_array(np.asarray(v), k) for k, v in weights.items()])
    save(helper.make_model(graph, opset_imports=[helper.make_opsetid('', 17)]), os.path.join(root, name + '.onnx'))


def weights(*shape, scale=1.0):
    return (rng.standard_normal(shape) * scale).astype(np.float32)


def i64(*values):
    return np.array(values, np.int64)


def f32(value):
    return np.array(value, np.float32)


def write_json(name, value):
    with open(os.path.join(root, name), 'w', encoding='utf-8') as out:
        json.dump(value, out)


def embeddings(name, rows, used):
    # Rows past `used` stay zero: the file is cut to its full length, sparse on disk.
    data = np.zeros((used, 4 * 513), np.uint8)
    data[:, :4] = np.full((used, 1), 0.01, '<f4').view(np.uint8)
    data[:, 4:516] = rng.integers(-127, 128, (used, 512), dtype=np.int8).view(np.uint8)
    with open(os.path.join(root, name), 'wb') as out:
        out.write(b'M5E1' + np.array([rows, 512], '<i4').tobytes() + data.tobytes())
        out.truncate(12 + rows * 4 * 513)


# Tokenizer: GPT-2's byte alphabet, a few merges, the prompt markers as added tokens.
vocab, extra = {}, 256
for b in range(256):
    printable = 33 <= b <= 126 or 161 <= b <= 172 or b >= 174
    vocab[chr(b) if printable else chr(extra)] = b
    extra += not printable
merges = ['Ġ t', 'h e', 'Ġt he', 'i n', 'e r', 'Ġ a', 'o n']
for merge in merges:
    vocab[merge.replace(' ', '')] = len(vocab)
markers = ['caption_begin', 'caption_end', 'accent_begin', 'accent_end', 'speaker_start', 'speaker_end',
           'lang_begin', 'lang_end']
added = [{'id': len(vocab) + i, 'content': '<|%s|>' % m} for i, m in enumerate(markers)]
write_json('tokenizer.json', {'model': {'type': 'BPE', 'vocab': vocab, 'merges': merges}, 'added_tokens': added})
embeddings('text_embeddings.bin', 129992, len(vocab) + len(added))
embeddings('audio_embeddings.bin', 16 * 2051, 16 * 2051)
write_json('codec_cached.json', {'states': [{'shape': shape} for shape in STATES]})

# Backbone: present is past joined with a projection of hidden on the time axis; last_hidden mixes the last
# hidden row, the mean of present and the last position.
model('backbone', [('hidden', F, [1, 'T', 512]), ('past', F, [8, 2, 1, 2, 'P', 64]), ('positions', I, [1, 'T'])],
      [('last_hidden', F, [1, 1, 512]), ('present', F, [8, 2, 1, 2, 'Q', 64])], [
    node('MatMul', 'hidden kv_w', 'kv'), node('Reshape', 'kv kv_shape', 'kv6'),
    node('Transpose', 'kv6', 'kv_t', perm=[1, 2, 3, 4, 0, 5]), node('Concat', 'past kv_t', 'present', axis=4),
    node('Slice', 'hidden last ends one', 'last_row'), node('MatMul', 'last_row row_w', 'row'),
    node('ReduceMean', 'present', 'context', axes=[0, 1, 2, 3, 4], keepdims=0),
    node('MatMul', 'context context_w', 'context_row'),
    node('Slice', 'positions last ends one', 'position'), node('Cast', 'position', 'position_f', to=F),
    node('Mul', 'position_f frequencies', 'angle'), node('Sin', 'angle', 'wave'),
    node('Add', 'row context_row', 'sum'), node('Add', 'sum wave', 'mixed'), node('Tanh', 'mixed', 'last_hidden'),
], {'kv_w': weights(512, 2048, scale=0.05), 'kv_shape': i64(-1, 8, 2, 1, 2, 64), 'last': i64(-1),
    'ends': i64(1 << 40), 'one': i64(1), 'row_w': weights(512, 512, scale=0.05),
    'context_w': weights(64, 512), 'frequencies': np.linspace(0.01, 1, 512, dtype=np.float32)})

# Depth: per book, argmax(logits - log(noise)) is a draw from softmax(logits). Code 0 gets an eighth of each
# book's mass, and book 0 drawing it ends speech when allowed; otherwise codes are at least 1.
model('depth_frame', [('hidden', F, [1, 1, 512]), ('noise', F, [16, 1, 2051]), ('allow_eos', B, [1])],
      [('codes', I, [16]), ('next_hidden', F, [1, 1, 512])], [
    node('Reshape', 'hidden book_shape', 'books'), node('MatMul', 'books book_w', 'logits'),
    node('Slice', 'logits one vocab two', 'rest'), node('ReduceLogSumExp', 'rest', 'mass', axes=[2], keepdims=1),
    node('Sub', 'mass log7', 'end_logit'), node('Concat', 'end_logit rest', 'all_logits', axis=2),
    node('Log', 'noise', 'log_noise'), node('Sub', 'all_logits log_noise', 'scores'),
    node('ArgMax', 'scores', 'drawn', axis=2, keepdims=0), node('Reshape', 'drawn flat', 'drawn16'),
    node('Max', 'drawn16 one', 'spoken'), node('Gather', 'drawn16 zero', 'first'),
    node('Equal', 'first zero', 'first_end'), node('And', 'allow_eos first_end', 'end'),
    node('Where', 'end zeros16 spoken', 'codes'),
    node('Cast', 'codes', 'codes_f', to=F), node('Div', 'codes_f vocab_f', 'codes_n'),
    node('MatMul', 'codes_n code_w', 'code_row'), node('MatMul', 'hidden hidden_w', 'hidden_row'),
    node('Add', 'hidden_row code_row', 'next_sum'), node('Tanh', 'next_sum', 'next_hidden'),
], {'book_shape': i64(16, 1, 32), 'book_w': weights(16, 32, 2051, scale=0.5), 'one': i64(1), 'vocab': i64(2051),
    'two': i64(2), 'log7': f32(np.log(7)), 'flat': i64(16), 'zero': i64(0), 'zeros16': np.zeros(16, np.int64),
    'vocab_f': f32(2051), 'code_w': weights(16, 512), 'hidden_w': weights(512, 512, scale=0.05)})

# Encoder: per 1920-sample frame (the last one zero-padded), the mean |x| of 16 slices, quantized to 0..2047.
model('codec_encoder', [('audio', F, [1, 'N'])], [('codes', I, [1, 16, 'T'])], [
    node('Shape', 'audio', 'shape'), node('Gather', 'shape one', 'n'), node('Add', 'n hop_less', 'n_up'),
    node('Div', 'n_up hop', 't'), node('Mul', 't hop', 'full'), node('Sub', 'full n', 'pad'),
    node('Concat', 'no_pad pad', 'pads', axis=0),
    node('Pad', 'audio pads', 'padded'), node('Reshape', 'padded slices', 'frames'), node('Abs', 'frames', 'size'),
    node('ReduceMean', 'size', 'level', axes=[2], keepdims=0), node('Mul', 'level top', 'scaled'),
    node('Clip', 'scaled low top', 'clipped'), node('Cast', 'clipped', 'book_major', to=I),
    node('Transpose', 'book_major', 'by_book', perm=[1, 0]), node('Unsqueeze', 'by_book zero_axis', 'codes'),
], {'one': i64(1), 'hop_less': i64(1919), 'hop': i64(1920), 'no_pad': i64(0, 0, 0),
    'slices': i64(-1, 16, 120), 'top': f32(2047), 'low': f32(0), 'zero_axis': i64(0)})

# Decoder: a tone per frame, pitch from book 0 and loudness from book 1, its phase from the absolute sample
# offset*1920 + i so chunks join; present is past joined with the codes; next_conv_i mixes conv_i and the codes.
decoder_nodes = [
    node('Cast', 'codes', 'codes_f', to=F), node('Div', 'codes_f top', 'level'),
    node('Gather', 'level zero', 'pitch_code', axis=1), node('Gather', 'level one', 'loud_code', axis=1),
    node('Mul', 'pitch_code pitch_span', 'pitch_up'), node('Add', 'pitch_up pitch_base', 'pitch'),
    node('Mul', 'loud_code loud_span', 'loud_up'), node('Add', 'loud_up loud_base', 'loud'),
    node('Unsqueeze', 'pitch last_axis', 'pitch3'), node('Unsqueeze', 'loud last_axis', 'loud3'),
    node('Shape', 'codes', 'shape'), node('Gather', 'shape two', 'count'), node('Mul', 'count hop', 'length'),
    node('Range', 'zero length one', 'index'), node('Mul', 'offset hop', 'start'), node('Add', 'index start', 'sample'),
    node('Cast', 'sample', 'sample_f', to=F), node('Reshape', 'sample_f frame_shape', 'time'),
    node('Mul', 'time pitch3', 'cycles'), node('Mul', 'cycles radians', 'phase'), node('Sin', 'phase', 'wave'),
    node('Mul', 'wave loud3', 'tones'), node('Reshape', 'tones flat', 'audio'),
    node('Reshape', 'level past_shape', 'level6'), node('Mul', 'level6 past_w', 'step'),
    node('Concat', 'past step', 'present', axis=4), node('ReduceMean', 'level', 'mean', keepdims=0),
]
for i, shape in enumerate(STATES):
    decoder_nodes += [node('Mul', 'conv_%d half' % i, 'kept_%d' % i), node('Mul', 'mean conv_w_%d' % i, 'new_%d' % i),
                      node('Add', 'kept_%d new_%d' % (i, i), 'next_conv_%d' % i)]
model('codec_decoder_cached',
      [('codes', I, [1, 16, 'C']), ('offset', I, [1]), ('past', F, [8, 2, 1, 16, 'P', 64])]
      + [('conv_%d' % i, F, shape) for i, shape in enumerate(STATES)],
      [('audio', F, [1, 'S']), ('present', F, [8, 2, 1, 16, 'Q', 64])]
      + [('next_conv_%d' % i, F, shape) for i, shape in enumerate(STATES)], decoder_nodes,
      {'top': f32(2047), 'zero': np.int64(0), 'one': np.int64(1), 'two': np.int64(2), 'last_axis': i64(2),
       'hop': np.int64(1920),
       'pitch_span': f32(300), 'pitch_base': f32(100), 'loud_span': f32(0.4), 'loud_base': f32(0.1),
       'frame_shape': i64(1, -1, 1920), 'radians': f32(2 * np.pi / 24000), 'flat': i64(1, -1),
       'past_shape': i64(1, 1, 1, 16, -1, 1), 'past_w': weights(8, 2, 1, 16, 1, 64), 'half': f32(0.5),
       **{'conv_w_%d' % i: weights(*shape) for i, shape in enumerate(STATES)}})

# Transcriber: per 480-sample frame, the blank for a quiet frame, else a letter picked by the frame's level.
letters = [chr(c) for c in range(ord('a'), ord('z') + 1)]
write_json('transcriber.json', {'tokens': [''] + letters})
model('transcriber', [('audio', F, [1, 'N'])], [('logits', F, [1, 'T', 27])], [
    node('Shape', 'audio', 'shape'), node('Gather', 'shape one', 'n'), node('Div', 'n frame', 't'),
    node('Mul', 't frame', 'used'), node('Slice', 'audio zero_shape used one_shape', 'whole'), node('Reshape', 'whole frames', 'framed'),
    node('Abs', 'framed', 'size'), node('ReduceMean', 'size', 'level', axes=[1], keepdims=0),
    node('Mul', 'level steps', 'steps_up'), node('Floor', 'steps_up', 'step'), node('Min', 'step last', 'letter'),
    node('Add', 'letter one_f', 'id'), node('Less', 'level quiet', 'silent'),
    node('Where', 'silent zero_f id', 'target'),
    node('Unsqueeze', 'target one_shape', 'column'), node('Sub', 'ids column', 'distance'),
    node('Mul', 'distance distance', 'square'), node('Neg', 'square', 'scores'),
    node('Unsqueeze', 'scores zero_shape', 'logits'),
], {'one': i64(1), 'frame': i64(480), 'one_shape': i64(1), 'zero_shape': i64(0), 'frames': i64(-1, 480),
    'steps': f32(40), 'last': f32(25), 'one_f': f32(1), 'quiet': f32(0.01), 'zero_f': f32(0),
    'ids': np.arange(27, dtype=np.float32)})
